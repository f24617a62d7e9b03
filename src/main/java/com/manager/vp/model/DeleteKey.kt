/*
 * Event wrapping one Key; data-class equality compares that key.
 */
package com.manager.vp.model

data class DeleteKey(val key: Key) {
}
