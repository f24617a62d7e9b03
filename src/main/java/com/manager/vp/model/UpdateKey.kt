/*
 * Single-field value wrapper around a Key, with generated equality and copy.
 */
package com.manager.vp.model

data class UpdateKey(val key: Key)
