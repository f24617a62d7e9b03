/*
 * Reads the v2ray_config.json asset, finds the outbound tagged proxy and overwrites its protocol,
 * settings and streamSettings for the server. It then returns the whole JSON as text.
 * streamSettings builds the vmess transport part and returns null for an unknown network, which
 * ends the build. Any exception while reading or editing also yields failure.
 */
package app.prefs

import com.manager.vp.App
import com.manager.vp.model.AngConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the V2Ray config for one server from the asset template: the template's local socks and
 * http inbounds stay, and its "proxy" outbound gets the server by configType (1 vmess,
 * 3 shadowsocks, 4 socks). A bad server or template gives success false.
 */
object V2rayConfigBuilder {

    data class Result(val success: Boolean, val config: String)

    fun buildConfig(app: App, vmess: AngConfig.VmessBean): Result {
        return try {
            // Checked before the asset is read, so a bad server never touches the template; e.g.
            // port 0 or 70000 is outside 1..65535 and fails at once.
            if (vmess.address.isEmpty() || vmess.port !in 1..65535) {
                return Result(false, "")
            }
            val config = JSONObject(VmessParser.readAssetText(app, "v2ray_config.json"))
            val outbounds = config.getJSONArray("outbounds")
            var proxy: JSONObject? = null
            // The loop keeps going after a match, so with several outbounds tagged proxy the last
            // one is edited.
            for (i in 0 until outbounds.length()) {
                if (outbounds.getJSONObject(i).optString("tag") == "proxy") {
                    proxy = outbounds.getJSONObject(i)
                }
            }
            if (proxy == null) {
                return Result(false, "")
            }
            val server = JSONObject()
                .put("address", vmess.address)
                .put("port", vmess.port)
            when (vmess.configType) {
                1 -> {
                    // vmess needs a user id; alterId goes in as it is, and security becomes auto
                    // when empty.
                    if (vmess.id.isEmpty()) return Result(false, "")
                    val user = JSONObject()
                        .put("id", vmess.id)
                        .put("alterId", vmess.alterId)
                        .put("security", vmess.security.ifEmpty { "auto" })
                    server.put("users", JSONArray().put(user))
                    proxy.put("protocol", "vmess")
                    proxy.put("settings", JSONObject().put("vnext", JSONArray().put(server)))
                    // The elvis returns from buildConfig itself when streamSettings rejects the
                    // network, so no partly built config is returned.
                    proxy.put("streamSettings", streamSettings(vmess) ?: return Result(false, ""))
                }
                3 -> {
                    if (vmess.security.isEmpty()) return Result(false, "")
                    server.put("method", vmess.security).put("password", vmess.id)
                    proxy.put("protocol", "shadowsocks")
                    proxy.put("settings", JSONObject().put("servers", JSONArray().put(server)))
                    // Shadowsocks and socks always use plain tcp here; the bean's network and TLS
                    // fields are not read for them.
                    proxy.put("streamSettings", JSONObject().put("network", "tcp"))
                }
                4 -> {
                    proxy.put("protocol", "socks")
                    proxy.put("settings", JSONObject().put("servers", JSONArray().put(server)))
                    proxy.put("streamSettings", JSONObject().put("network", "tcp"))
                }
                else -> return Result(false, "")
            }
            // Only the proxy outbound was changed, so the caller gets the whole template, inbounds
            // included, with the server filled in.
            Result(true, config.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            Result(false, "")
        }
    }

    /**
     * Transport and TLS of a vmess server; null for a network V2Ray doesn't know.
     */
    private fun streamSettings(vmess: AngConfig.VmessBean): JSONObject? {
        val network = vmess.network.ifEmpty { "tcp" }
        val hosts = JSONArray()
        // requestHost is a comma list; e.g. " a, ,b" splits into " a", " ", "b", trims to "a", "",
        // "b" and keeps [a, b].
        vmess.requestHost.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { hosts.put(it) }
        val stream = JSONObject().put("network", network)
        when (network) {
            "tcp" -> {
                // The tcp header type is none when empty; a request section is added only when
                // headerType is exactly http.
                val header = JSONObject().put("type", vmess.headerType.ifEmpty { "none" })
                if (vmess.headerType == "http") {
                    // The request path is a one-element array, / when empty, and Host lists every
                    // parsed host.
                    val request = JSONObject().put("path", JSONArray().put(vmess.path.ifEmpty { "/" }))
                    if (hosts.length() > 0) {
                        request.put("headers", JSONObject().put("Host", hosts))
                    }
                    header.put("request", request)
                }
                stream.put("tcpSettings", JSONObject().put("header", header))
            }
            "kcp" -> stream.put(
                "kcpSettings",
                JSONObject().put("header", JSONObject().put("type", vmess.headerType.ifEmpty { "none" }))
            )
            "ws" -> {
                // The WebSocket form takes a single Host header, so only the first listed host is
                // used.
                val ws = JSONObject().put("path", vmess.path.ifEmpty { "/" })
                if (hosts.length() > 0) {
                    ws.put("headers", JSONObject().put("Host", hosts.getString(0)))
                }
                stream.put("wsSettings", ws)
            }
            "h2", "http" -> {
                // h2 and http share one form: the path, / when empty, and all hosts as the host
                // array.
                val http = JSONObject().put("path", vmess.path.ifEmpty { "/" })
                if (hosts.length() > 0) {
                    http.put("host", hosts)
                }
                stream.put("httpSettings", http)
            }
            "quic" -> stream.put(
                "quicSettings",
                JSONObject()
                    .put("security", vmess.requestHost.ifEmpty { "none" })
                    .put("key", vmess.path)
                    .put("header", JSONObject().put("type", vmess.headerType.ifEmpty { "none" }))
            )
            else -> return null
        }
        // TLS is added on top of any network, with certificate checks kept on and the first host
        // as the server name when one exists.
        if (vmess.streamSecurity == "tls") {
            stream.put("security", "tls")
            val tls = JSONObject().put("allowInsecure", false)
            if (hosts.length() > 0) {
                tls.put("serverName", hosts.getString(0))
            }
            stream.put("tlsSettings", tls)
        }
        return stream
    }
}
