/*
 * Key holds one proxy server entry read from JSON by Gson, with a string type tag that picks which
 * nested block, VMESS or SS, the accessors read. type(), address(), port(), id() and aid() each
 * lowercase that tag and return an empty string when the chosen block is null, so callers never
 * get null. isAccessable gates use on coin cost and gold balance, and isSame compares entries by
 * protocol and address.
 */
package com.manager.vp.model

import app.prefs.ConfigManager
import app.prefs.TaskManager
import com.google.gson.annotations.SerializedName

open class Key : java.io.Serializable {

    @SerializedName("name")
    var name: String = ""

    @SerializedName("remark")
    var remark: String = ""

    @SerializedName("url")
    var url: String = ""

    @SerializedName("key_type")
    var type: String = ""

    @SerializedName("coin_cost")
    var coinCost: Int = 0

    fun setType(type: TYPE) {
        // The enum's mark is stored, so type() maps it back; UNKNOW stores "unknow", which falls
        // to the else branch and still gives UNKNOW.
        this.type = type.mark
    }

    fun type():TYPE {
        // The match ignores case, so "VMess" gives VMESS; an empty or unlisted tag gives UNKNOW.
        return when (type.toLowerCase()) {
            "ss" -> {
                TYPE.SS
            }
            "vmess" -> {
                TYPE.VMESS
            }
            else -> {
                TYPE.UNKNOW
            }
        }
    }

    fun aid(): String {
        // Only vmess entries carry an alterId; every other tag yields "".
        return when (type.toLowerCase()) {
            "vmess" -> vmess?.aid ?: ""
            else -> ""
        }
    }

    fun address(): String {
        // Any tag other than vmess, including empty or unknown ones, reads the SS block here,
        // unlike type(), which calls those UNKNOW.
        return when (type.toLowerCase()) {
            "vmess" -> vmess?.add ?: ""
            else -> ss?.add ?: ""
        }
    }

    fun port(): String {
        return when (type.toLowerCase()) {
            "vmess" -> vmess?.port ?: ""
            else -> ss?.port ?: ""
        }
    }

    fun id(): String {
        return when (type.toLowerCase()) {
            "vmess" -> vmess?.id ?: ""
            else -> ""
        }
    }

    enum class TYPE(val mark: String) {
        VMESS("vmess"),
        SS("ss"),
        UNKNOW("unknow")
    }

    var dbId = -1L

    var pingResult = 0

    @SerializedName("vmess")
    var vmess: VMESS? = null

    @SerializedName("ss")
    var ss: SS? = null

    @SerializedName("isp")
    var isp: Isp? = null

    data class VMESS(@SerializedName("v") var v: String = "",
                     @SerializedName("ps") var ps: String = "",
                     @SerializedName("add") var add: String = "",
                     @SerializedName("port") var port: String = "",
                     @SerializedName("id") var id: String = "",
                     @SerializedName("aid") var aid: String = "",
                     @SerializedName("net") var net: String = "",
                     @SerializedName("type") var type: String="",
                     @SerializedName("host") var host: String = "",
                     @SerializedName("path") var path: String = "",
                     @SerializedName("tls") var tls: String="") : java.io.Serializable

    data class Isp(
        @SerializedName("countryCode")
        var countryCode: String = "",
    @SerializedName("country")
    var country: String = "",
    @SerializedName("city")
    var city: String = "",
    @SerializedName("isp")
    var isp: String = "",
    @SerializedName("org")
    var org: String = "",
    @SerializedName("query")
    var query: String = "",
    ) : java.io.Serializable

    data class SS(@SerializedName("add") var add: String = "",
                  @SerializedName("port") var port: String = "",
                  @SerializedName("method") var method: String = "",
                  @SerializedName("password") var password: String = "",
                  @SerializedName("plugin") var plugin: String = "",
                  @SerializedName("plugin_conf") var conf: String = ""): java.io.Serializable

    /**
     * This flag has no SerializedName, so Gson maps it by its field name, as it does dbId and
     * pingResult.
     */
    var isLocal = false

    /**
     * A key is free when its cost is zero or below, or when ads are off. Otherwise, with a cost of
     * 3, a gold balance of at least 3 is needed.
     */
    fun isAccessable(): Boolean {
        if (coinCost <= 0){
            return true
        }
        if (!ConfigManager.isOpenAd()){
            return true
        }
        // With a cost of 5 and a gold count of 4, this returns false.
        return TaskManager.goldCount >= coinCost
    }

    fun isSame(key: Key): Boolean {
        // Keys must share a type; UNKNOW keys never match, not even each other.
        if (key.type() == type()){
            when(key.type()){
                TYPE.SS -> {
                    // Port is not compared, so the same host and cipher on two ports counts as the
                    // same key; two SS keys whose ss blocks are both null also match, since null
                    // equals null.
                    if (key.ss?.add == ss?.add && key.ss?.method == ss?.method) {
                        return true
                    }
                }
                TYPE.VMESS -> {
                    // VMESS keys match on address alone, ignoring port and id.
                    if (key.vmess?.add == vmess?.add) {
                        return true
                    }
                }
                else -> {
                }
            }
        }
        return false
    }
}
