/*
 * Holds settings decoded from JSON by Gson, with each property bound to a snake_case key through
 * its SerializedName annotation. The static parse turns a raw string into a Config, and the nested
 * Tutorial objects come from the tutorials array.
 */
package com.manager.vp.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Config : Serializable {
    @SerializedName("passed")
    var passed: Boolean = false

    @SerializedName("tutorials")
    var tutorials: List<Tutorial>? = null

    @SerializedName("update")
    var update: Int = 0

    @SerializedName("openad")
    var openad: Boolean = true

    @SerializedName("share_note")
    var shareNote: String = ""

    @SerializedName("download_url")
    var downloadUrl: String = ""

    companion object {
        /**
         * Any exception Gson throws, such as for malformed JSON, is caught and ignored, so callers
         * get null instead and must check for it.
         */
        fun parse(data: String): Config? {
            try {
                return Gson().fromJson(data, Config::class.java)
            } catch (e: Exception) {

            }
            return null
        }
    }

    /**
     * One element of the tutorials array; the JSON key key_type fills the property named type.
     */
    data class Tutorial(
        @SerializedName("id")
        var id: Int = 0,
        @SerializedName("lang")
        var lang: String = "",
        @SerializedName("platform")
        var platform: String = "",
        @SerializedName("key_type")
        var type: String = "",
        @SerializedName("url")
        var url: String = ""
    )
}
