/*
 * Event carrying an integer id, which defaults to 0 when none is given.
 */
package com.manager.vp.model

data class LangChangeEvent(val id: Int = 0) {
}
