package app.prefs

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import com.google.gson.Gson
import com.manager.vp.App
import com.manager.vp.model.AngConfig
import com.manager.vp.model.Key
import com.manager.vp.service.V2RayVpnService
import com.vpn.sharesites.R
import java.net.URLDecoder
import java.nio.charset.Charset

object VmessParser {

    /**
     * Returns a bean with subid "0" when the link decodes and matches, and null for an unknown
     * scheme, a failed decode or match, or any exception, which the outer catch absorbs.
     */
    fun parseServer(
        server: String
    ): AngConfig.VmessBean? {
        try {
            if (server.isEmpty()) return null
            val shareConfig = AngConfig.VmessBean()
            if (ShareVpnSettings.enabled) {
                // Only the scheme is logged, the link itself carries credentials
                LogUtils.log(
                    ShareVpnSettings.tag + "_",
                    1,
                    LogUtils.formatLogLine { "533 server= ${server.substringBefore("://")}" })
            }
            if (server.startsWith("vmess://")) {
                // An empty result is how decodeBase64 reports failure, so it rejects the link.
                val result = decodeBase64(server.replace("vmess://", ""))
                if (result.isEmpty()) return null
                val vmessQRCode = Gson().fromJson(result, Key.VMESS::class.java)
                // add, port, id, aid and net must all be non-empty; ps, type, host, path and tls
                // are copied without checks.
                if (TextUtils.isEmpty(vmessQRCode.add) || TextUtils.isEmpty(vmessQRCode.port)
                    || TextUtils.isEmpty(vmessQRCode.id) || TextUtils.isEmpty(vmessQRCode.aid)
                    || TextUtils.isEmpty(vmessQRCode.net)
                ) {
                    return null
                }
                shareConfig.configType = 1
                shareConfig.security = "auto"
                shareConfig.network = "tcp"
                shareConfig.headerType = "none"
                val version = vmessQRCode.v!!
                // A non-numeric version, port or alterId becomes 0 instead of rejecting the link,
                // e.g. aid "abc" gives alterId 0.
                shareConfig.configVersion = try {
                    Integer.parseInt(version)
                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }
                shareConfig.remarks = vmessQRCode.ps
                shareConfig.address = vmessQRCode.add
                val port = vmessQRCode.port!!
                shareConfig.port = try {
                    Integer.parseInt(port)
                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }
                shareConfig.id = vmessQRCode.id
                val aid = vmessQRCode.aid!!
                shareConfig.alterId = try {
                    Integer.parseInt(aid)
                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }
                shareConfig.network = vmessQRCode.net
                shareConfig.headerType = vmessQRCode.type
                shareConfig.requestHost = vmessQRCode.host
                shareConfig.path = vmessQRCode.path
                shareConfig.streamSecurity = vmessQRCode.tls
                shareConfig.subid = "0"
            } else if (server.startsWith("ss://")) {
                shareConfig.configType = 3
                var result = server.replace("ss://", "")
                // Everything after the first '#' is the URL-decoded remark and is cut off before
                // decoding; a '#' at index 0 is not treated as a separator.
                var indexSplit = result.indexOf("#")
                if (indexSplit > 0) {
                    try {
                        var remarks = result.substring(indexSplit + 1, result.length)
                        try {
                            remarks = URLDecoder.decode(remarks, "UTF-8")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        shareConfig.remarks = remarks
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    result = result.substring(0, indexSplit)
                }

                //part decode
                indexSplit = result.indexOf("@")
                // Only the part before the first '@' is Base64: if ENC decodes to method:password,
                // "ENC@host:8388" becomes "method:password@host:8388". Without an '@' the whole
                // body is decoded.
                result = if (indexSplit > 0) {
                    decodeBase64(result.substring(0, indexSplit)) +
                            result.substring(indexSplit, result.length)
                } else {
                    decodeBase64(result)
                }
                // Groups are method, password, host and port: the method stops at the first ':',
                // the password runs to the last '@', and the port is the trailing digits. For
                // "aes-256-gcm:pw@[::1]:8388" the host is "[::1]", the brackets are then stripped
                // to "::1", and the port is 8388.
                Regex("^(.+?):(.*)@(.+?):(\\d+?)$").find(result)?.run {
                    shareConfig.security = groupValues[1].toLowerCase()
                    shareConfig.id = groupValues[2]
                    shareConfig.address = groupValues[3]
                    val address = shareConfig.address // Local variable to hold the address
                    if (address.firstOrNull() == '[' && address.lastOrNull() == ']') {
                        shareConfig.address = address.substring(1, address.length - 1)
                    }
                    // A port too long for Int makes toInt throw, and the outer catch returns null.
                    shareConfig.port = groupValues[4].toInt()
                    shareConfig.subid = "0"
                } ?: return null
            } else if (server.startsWith("socks://")) {
                shareConfig.configType = 4
                var result = server.replace("socks://", "")
                val indexSplit = result.indexOf("#")
                if (indexSplit > 0) {
                    try {
                        var remarks = result.substring(indexSplit + 1, result.length)
                        try {
                            remarks = URLDecoder.decode(remarks, "UTF-8")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        shareConfig.remarks = remarks
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    result = result.substring(0, indexSplit)
                }

                // A body with no ':' is treated as Base64 and decoded; a plain "host:port" body is
                // used as it is.
                if (result.indexOf(":") < 0) {
                    result = decodeBase64(result)
                }

                // The host is lazy and the port must be digits at the end, so "[::1]:1080" splits
                // into host "[::1]" and port 1080.
                Regex("^(.+?):(\\d+?)$").find(result)?.run {
                    shareConfig.address = groupValues[1]
                    val address = shareConfig.address // 使用临时变量避免重复调用
                    if (address.firstOrNull() == '[' && address.lastOrNull() == ']') {
                        shareConfig.address = address.substring(1, address.length - 1)
                    }
                    shareConfig.port = groupValues[2].toInt()
                    shareConfig.subid = "0"
                } ?: return null
            } else {
                return null
            }
            return shareConfig
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Reads the standard and the URL-safe alphabet. This returns "" instead of throwing, so callers
     * must treat "" as failure.
     */
    fun decodeBase64(text: String): String {
        try {
            return Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.NO_WRAP).toString(Charset.forName("UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun isValidAddress(value: String): Boolean {
        return try {
            if (value.isEmpty() || value.isBlank()) {
                return false
            }
            var newValue = value
            if (newValue.indexOf("/") > 0) {
                val arr = newValue.split("/")
                if (arr.size == 2 && arr[1].toInt() > 0) {
                    newValue = arr[0]
                }
            }
            if (newValue.startsWith("::ffff:") && newValue.contains('.')) {
                newValue = newValue.drop(7)
            } else if (newValue.startsWith("[::ffff:") && newValue.contains('.')) {
                newValue = newValue
                    .drop(8)
                    .replace("]", "")
            }
            val ips = newValue.split('.')

            if (ips.size == 4) {
                if (ips[3].indexOf(":") > 0) {
                    newValue = newValue.substring(0, newValue.indexOf(":"))
                }
                isIpv4(newValue)
            } else {
                isIpv6(newValue)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Each octet accepts 0 to 255, including leading zeros such as "010"; "256" fails.
     */
    private val ipv4pattern =
        Regex(
            """^([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])$"""
        )
    private val ipv6pattern =
        Regex("""^((?:[0-9A-Fa-f]{1,4}))?((?::[0-9A-Fa-f]{1,4}))*::((?:[0-9A-Fa-f]{1,4}))?((?::[0-9A-Fa-f]{1,4}))*|((?:[0-9A-Fa-f]{1,4}))((?::[0-9A-Fa-f]{1,4})){7}$""")

    fun isIpv4(value: String) = ipv4pattern.matches(value)
    fun isIpv6(value: String): Boolean {
        var address = value
        // If the address starts with '[' and contains ']', extract the part before ']'
        if (address.indexOf("[") == 0 && address.lastIndexOf("]") > 0) {
            // For "[::1]:443" the last ']' is at index 4, so drop(1) gives "::1]:443" and
            // dropLast(9 - 4 = 5) leaves "::1".
            address = address.drop(1).dropLast(address.length - address.lastIndexOf("]"))
        }
        return ipv6pattern.matches(address)
    }

    /**
     * Unlike isValidAddress, this removes no prefix length, mapped prefix or port, though isIpv6
     * still strips brackets.
     */
    fun isIpAddress(value: String): Boolean {
        return isIpv4(value) || isIpv6(value)
    }

    fun readAssetText(app: App, fileName: String): String {
        // Reads the whole asset into one string and closes the reader through use;
        // AssetManager.open throws IOException for a missing asset.
        return app.assets.open(fileName).bufferedReader().use { it.readText() }
    }

    /**
     * Returns true only when the config was built and saved and the service start was requested.
     * The start toast appears before the build, so it also shows on failure.
     */
    fun startVpn(context: Context, vmessBean: AngConfig.VmessBean): Boolean {
        var ok = false
        Toast.makeText(context, R.string.toast_services_start, Toast.LENGTH_SHORT).apply {
            show()
        }
        val app = App.context as App
        ok = try {
            val configResp = V2rayConfigBuilder.buildConfig(app, vmessBean)
            if (configResp.success) {
                // The config, guid and address are written before the service is started, so they
                // already hold the new values when V2RayVpnService launches.
                app.defaultDPreference.setPrefString("pref_v2ray_config", configResp.config)
                app.defaultDPreference.setPrefString(
                    "pref_v2ray_config_guid",
                    vmessBean.guid
                )
                app.defaultDPreference.setPrefString("pref_v2ray_config_name", vmessBean.address)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        if (ok) {
            val intent = Intent( context.applicationContext, V2RayVpnService::class.java )
            // Above API 25, a start from the background must use startForegroundService; older
            // versions use startService.
            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ) {
                context.startForegroundService( intent )
            } else {
                context.startService( intent )
            }
            return true
        }
        return false
    }

}
