/*
 * Decodes a JSON response with code, msg and key_list fields into a KeyList through Gson.
 */
package com.manager.vp.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class KeyList {
    @SerializedName("code")
    var code: Int = 0

    @SerializedName("msg")
    var msg: String = ""

    @SerializedName("key_list")
    var keyList: ArrayList<Key>? = ArrayList()

    companion object {
        // Returns null when Gson throws; keyList starts as an empty list but is nullable, so it
        // can still be null after parsing.
        fun parse(source: String): KeyList? {
            try {
                return Gson().fromJson(source, KeyList::class.java)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
