/*
 * Wraps one Key, so equality and hashing follow that key.
 */
package com.manager.vp.model

data class AddNewKey(val key: Key)
