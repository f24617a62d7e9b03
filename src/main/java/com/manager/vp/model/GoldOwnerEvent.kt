/*
 * Event carrying an amount and a source, with source defaulting to -1.
 */
package com.manager.vp.model

data class GoldOwnerEvent(val amount: Int, val source: Int = -1) {

}
