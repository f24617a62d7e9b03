/*
 * Adds nothing to Key; only its class sets it apart.
 */
package com.manager.vp.model

class AdKey : Key()
