/*
 * Event carrying one integer flag, which defaults to 0 when omitted.
 */
package com.manager.vp.model

data class ConnectStateEvent(val flag: Int = 0) {
}
