/*
 * Parses vmess, ss and socks links with VmessParser.parseServer and checks the JSON that
 * V2rayConfigBuilder.buildConfig produces for each. build asserts success and parses the config
 * string, proxy takes the first outbound, and stream takes that outbound's streamSettings. Each
 * test therefore reads the proxy that the link filled, while the template's inbounds and direct
 * outbound stay in place. refused reports a failed build, and the last test lists the ports, empty
 * fields and config type the builder turns down.
 */
package app.prefs

import com.manager.vp.App
import com.manager.vp.model.AngConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

/** The V2Ray config VmessParser.startVpn builds for a link. */
@RunWith(RobolectricTestRunner::class)
class V2rayConfigBuilderTest {

    /**
     * A getter, so each use reads the application Robolectric currently holds.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /**
     * The defaults give a plain tcp link with no header and no TLS; each test overrides only the
     * stream fields it checks. The trailing !! fails the test if the link does not parse.
     */
    private fun vmess(net: String = "tcp", type: String = "none", host: String = "", path: String = "", tls: String = "") =
        VmessParser.parseServer("vmess://" + b64("""{"v":"2","ps":"r","add":"vm.example","port":"443",
            "id":"11111111-2222-3333-4444-555555555555","aid":"4","net":"$net","type":"$type","host":"$host",
            "path":"$path","tls":"$tls"}"""))!!

    private fun build(bean: AngConfig.VmessBean): JSONObject {
        val result = V2rayConfigBuilder.buildConfig(app, bean)
        assertTrue(result.success)
        return JSONObject(result.config)
    }

    /**
     * The proxy outbound sits at index 0 and the template's direct outbound at index 1, as the
     * first test asserts.
     */
    private fun proxy(config: JSONObject) = config.getJSONArray("outbounds").getJSONObject(0)
    private fun stream(bean: AngConfig.VmessBean) = proxy(build(bean)).getJSONObject("streamSettings")
    private fun refused(bean: AngConfig.VmessBean) = !V2rayConfigBuilder.buildConfig(app, bean).success

    @Test
    fun vmessLinkFillsTheTemplatesProxy() {
        val config = build(vmess())
        // The template's local inbounds and direct outbound stay.
        val inbounds = config.getJSONArray("inbounds")
        // Port 10808 and the http inbound come from the template, not from the link.
        assertEquals(10808, inbounds.getJSONObject(0).getInt("port"))
        assertEquals("http", inbounds.getJSONObject(1).getString("protocol"))
        assertEquals("freedom", config.getJSONArray("outbounds").getJSONObject(1).getString("protocol"))

        val proxy = proxy(config)
        assertEquals("proxy", proxy.getString("tag"))
        assertEquals("vmess", proxy.getString("protocol"))
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("vm.example", server.getString("address"))
        assertEquals(443, server.getInt("port"))
        val user = server.getJSONArray("users").getJSONObject(0)
        assertEquals("11111111-2222-3333-4444-555555555555", user.getString("id"))
        assertEquals(4, user.getInt("alterId"))
        // aid arrives as the string 4 and becomes the number alterId; security is auto although
        // the link carries no such field.
        assertEquals("auto", user.getString("security"))
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("tcp", stream.getString("network"))
        assertEquals("none", stream.getJSONObject("tcpSettings").getJSONObject("header").getString("type"))
        // An empty tls field leaves out the security key entirely, rather than writing an empty
        // value.
        assertFalse(stream.has("security"))
    }

    @Test
    fun streamSettingsPerNetwork() {
        // With no path the request path defaults to /, and the comma-separated host containing a
        // space still yields two Host entries.
        val http = stream(vmess(type = "http", host = "a.example, b.example"))
            .getJSONObject("tcpSettings").getJSONObject("header")
        assertEquals("http", http.getString("type"))
        assertEquals("/", http.getJSONObject("request").getJSONArray("path").getString(0))
        assertEquals(2, http.getJSONObject("request").getJSONObject("headers").getJSONArray("Host").length())

        assertEquals("srtp", stream(vmess("kcp", "srtp")).getJSONObject("kcpSettings").getJSONObject("header").getString("type"))

        // For ws, only the first of the comma-separated hosts becomes both the Host header and the
        // TLS serverName.
        val ws = stream(vmess("ws", host = "a.example,b.example", path = "/ws", tls = "tls"))
        assertEquals("/ws", ws.getJSONObject("wsSettings").getString("path"))
        assertEquals("a.example", ws.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("tls", ws.getString("security"))
        assertEquals("a.example", ws.getJSONObject("tlsSettings").getString("serverName"))

        // For h2, an empty path becomes / and the host is written as an array.
        val h2 = stream(vmess("h2", host = "a.example")).getJSONObject("httpSettings")
        assertEquals("/", h2.getString("path"))
        assertEquals("a.example", h2.getJSONArray("host").getString(0))

        // Positional arguments: for quic, the link's host field carries the security and its path
        // the key, as the asserts read them back.
        val quic = stream(vmess("quic", "wechat-video", "aes-128-gcm", "k")).getJSONObject("quicSettings")
        assertEquals("aes-128-gcm", quic.getString("security"))
        assertEquals("k", quic.getString("key"))
        assertEquals("wechat-video", quic.getJSONObject("header").getString("type"))

        // An unknown network makes the build fail rather than fall back to tcp.
        assertTrue(refused(vmess("grpcx")))
    }

    @Test
    fun shadowsocksAndSocksLinks() {
        // The upper-case method comes out lowercase, the bracketed IPv6 host loses its brackets,
        // and the password keeps everything after the first colon.
        val ss = proxy(build(VmessParser.parseServer("ss://" + b64("AES-256-GCM:p:w") + "@[::1]:8388#n")!!))
        assertEquals("shadowsocks", ss.getString("protocol"))
        val server = ss.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("::1", server.getString("address"))
        assertEquals(8388, server.getInt("port"))
        assertEquals("aes-256-gcm", server.getString("method"))
        assertEquals("p:w", server.getString("password"))
        assertEquals("tcp", ss.getJSONObject("streamSettings").getString("network"))

        // A socks link whose host and port are base64-encoded, followed by a remark.
        val socks = proxy(build(VmessParser.parseServer("socks://" + b64("127.0.0.9:1080") + "#s")!!))
        assertEquals("socks", socks.getString("protocol"))
        val target = socks.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("127.0.0.9", target.getString("address"))
        assertEquals(1080, target.getInt("port"))
    }

    @Test
    fun serversTheBuilderRefuses() {
        // 65536 is one past the port range and 0 is below it, while the final assert shows 65535
        // is accepted.
        assertTrue(refused(VmessParser.parseServer("ss://" + b64("aes-256-gcm:pw") + "@h.example:65536")!!))
        assertTrue(refused(VmessParser.parseServer("socks://h.example:0")!!))
        assertTrue(refused(vmess().apply { address = "" }))
        assertTrue(refused(vmess().apply { id = "" }))
        assertTrue(refused(VmessParser.parseServer("ss://" + b64("aes-256-gcm:pw") + "@h.example:1")!!.apply { security = "" }))
        // Changing only configType on an otherwise valid vmess bean is enough to make the build
        // fail.
        assertTrue(refused(vmess().apply { configType = 2 }))
        assertFalse(refused(VmessParser.parseServer("socks://h.example:65535")!!))
    }
}
