/*
 * Value type pairing a force flag with a URL string, with generated equality.
 */
package com.manager.vp.model

data class UpdateEvent(val force: Boolean, val url: String)
