/*
 * Feeds ss and vmess link text to KeyParser.parseKey and compares the parsed Key fields, then
 * checks when rebuildUrl refuses. It covers the SIP002 form with user info in base64url or with
 * percent-escapes, and the form where the whole link is base64. It also covers vmess JSON in
 * base64, including a round trip through KeyManager.toVmessLink, and a list of texts that must
 * give null.
 */
package app.prefs

import app.config.KeyManager
import com.manager.vp.model.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** The link rules KeyParser and Profile apply to ss:// and vmess:// text. */
@RunWith(RobolectricTestRunner::class)
class KeyParserTest {
    /**
     * Encodes with the URL-safe alphabet and no padding, the form SIP002 user info uses; the
     * legacy case below uses the standard encoder with padding instead.
     */
    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    @Test
    fun ssLinks() {
        // SIP002, user info in base64url, a plugin with options, a percent-encoded name
        val sip = KeyParser.parseKey("ss://${b64("aes-256-gcm:p@ss:w0rd")}@127.0.0.21:8388/" +
            "?plugin=obfs-local%3Bobfs%3Dhttp%3Bobfs-host%3Da.example#Name%20X")!!
        assertEquals("ss", sip.type)
        assertEquals("Name X", sip.remark)
        // The percent-decoded plugin value is split at its first semicolon into the plugin name
        // and its option string.
        assertEquals(Key.SS("127.0.0.21", "8388", "aes-256-gcm", "p@ss:w0rd", "obfs-local", "obfs=http;obfs-host=a.example"), sip.ss)

        // SIP002, user info in plain text with percent-escapes
        val plain = KeyParser.parseKey("ss://aes-128-gcm:pa%3Ass@127.0.0.22:8389#plain")!!
        // The four-argument Key.SS carries no plugin fields, so the plain link must parse without
        // any.
        assertEquals(Key.SS("127.0.0.22", "8389", "aes-128-gcm", "pa:ss"), plain.ss)

        // the whole link in standard base64 with padding
        val legacy = KeyParser.parseKey("ss://" +
            Base64.getEncoder().encodeToString("chacha20-ietf-poly1305:pw:x@127.0.0.23:8390".toByteArray()) + "#legacy")!!
        assertEquals("legacy", legacy.remark)
        // Only the first colon separates method from password, so pw:x keeps its colon, as
        // p@ss:w0rd did above.
        assertEquals(Key.SS("127.0.0.23", "8390", "chacha20-ietf-poly1305", "pw:x"), legacy.ss)
    }

    @Test
    fun vmessLinks() {
        val json = """{"v":"2","ps":"vm","add":"127.0.0.24","port":"10086","id":"b831381d-6324-4d53-ad4f-8cda48b30811",""" +
            """"aid":"0","net":"ws","type":"none","host":"h.example","path":"/p","tls":"tls"}"""
        // The scheme is matched regardless of case, so the upper-case VMESS prefix is accepted.
        val key = KeyParser.parseKey("VMESS://" + Base64.getEncoder().encodeToString(json.toByteArray()))!!
        assertEquals("vmess", key.type)
        // name takes the server address, not the ps remark.
        assertEquals("127.0.0.24", key.name)
        assertEquals(Key.VMESS("2", "vm", "127.0.0.24", "10086", "b831381d-6324-4d53-ad4f-8cda48b30811", "0", "ws", "none",
            "h.example", "/p", "tls"), key.vmess)
        // toVmessLink's base64 breaks lines; the link still reads back to the same fields
        assertEquals(key.vmess, KeyParser.parseKey(KeyManager.toVmessLink(key.vmess!!))!!.vmess)
    }

    @Test
    fun brokenLinksGiveNoKey() {
        val userInfo = b64("aes-256-gcm:pw")
        // Each text is passed as the assertNull message, so a failure names the input that parsed.
        // The port 70000 lies outside the valid port range.
        for (text in listOf(
            "", "   ", "http://127.0.0.25:80", "ssh://127.0.0.25",
            "ss://${b64("aes-256-gcm")}@127.0.0.25:8388", // no password part
            "ss://$userInfo@127.0.0.25", // no port
            "ss://$userInfo@127.0.0.25:70000",
            "ss://" + b64("garbage"), // whole-base64 form without a host
            "vmess://%%%", "vmess://" + b64("not json")
        )) assertNull(text, KeyParser.parseKey(text))
        // a broken link is skipped for the next one
        assertEquals("127.0.0.26", KeyParser.parseKey("ss://broken ss://$userInfo@127.0.0.26:8388")!!.address())
        // no URL is built without an ss part or with a non-numeric port
        assertFalse(KeyParser.rebuildUrl(Key()))
        val bad = Key().apply { ss = Key.SS("127.0.0.27", "80a", "aes-256-gcm", "pw") }
        assertFalse(KeyParser.rebuildUrl(bad))
        // A refused rebuild leaves url unchanged, which is empty for a freshly built Key.
        assertEquals("", bad.url)
    }
}
