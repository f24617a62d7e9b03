/*
 * Drives the main screen under Robolectric against a local key server to check connecting,
 * disconnecting, pinging and the coin cost of keys. The companion serves one config and four keys
 * once for the whole class. Each test clears the preference store, waits for the config to pass,
 * launches MainActivity and taps rows and options through the helpers. Consent requests and
 * service starts are read by draining the shadow queues of started activities and services, and
 * the stored V2Ray config is parsed to see what would connect. Posted main-thread work only runs
 * when idle() is called, so the helpers idle after each tap.
 */
package com.manager.vp

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.prefs.ConfigManager
import app.prefs.Prefs
import app.prefs.TaskManager
import app.vpn.main.VpnStateHolder
import com.manager.vp.service.V2RayVpnService
import com.vpn.sharesites.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.ServerSocket
import java.util.Base64

/** Connect a key through the VPN service, disconnect, and ping. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Built once per class; the sockets and the served data outlive every test, so a test that
     * changes the served files must put them back.
     */
    companion object {
        // Tokyo answers on an open port; every other key points at a closed one.
        private val open = ServerSocket(0)
        /**
         * Binds any free port, closes it and keeps the number, so nothing listens there; Paris
         * therefore pings as "-1 ms".
         */
        private val closed = ServerSocket(0).run { close(); localPort }
        private lateinit var data: File
        /**
         * The %s is the openad flag; CONFIG.format("true") turns ads on and "false" turns them
         * off.
         */
        private const val CONFIG = """{"passed": true, "openad": %s, "update": 0}"""

        private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        /**
         * The type string is both key_type and the name of the nested server object, so "ss"
         * yields "key_type": "ss" with an "ss" block.
         */
        private fun key(name: String, type: String, cost: Int, url: String, port: Int) =
            """{"name": "$name", "remark": "$name", "url": "$url", "key_type": "$type", "coin_cost": $cost,
               "$type": {"add": "127.0.0.1", "port": "$port", "method": "aes-256-gcm", "password": "pw"}}"""

        @BeforeClass @JvmStatic
        fun serve() {
            // A vmess link whose port is the open socket, so Tokyo is the only key that both pings
            // and runs.
            val tokyo = b64("""{"v":"2","ps":"Tokyo","add":"127.0.0.1","port":"${open.localPort}",
                "id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"tcp","type":"none","host":"","path":"","tls":""}""")
            // Costs against the starting balance of 10: Tokyo 3 and Paris 2 are affordable, Broken
            // is free, and Gold at 50 is not.
            val keys = listOf(
                key("Tokyo", "vmess", 3, "vmess://$tokyo", open.localPort),
                key("Paris", "ss", 2, "ss://${b64("aes-256-gcm:pw")}@127.0.0.1:$closed#Paris", closed),
                key("Broken", "vmess", 0, "vmess://${b64("""{"v":"2","add":"127.0.0.1","port":"$closed"}""")}", closed),
                key("Gold", "ss", 50, "ss://${b64("aes-256-gcm:pw")}@127.0.0.1:$closed#Gold", closed))
            // The list's toString joins the JSON strings as "[a, b, ...]", which is itself a valid
            // JSON array for key_list.
            data = AppHarness.serverData(CONFIG.format("true"), """{"code": 0, "msg": "", "key_list": $keys}""")
            AppHarness.serve(data)
        }
    }

    /**
     * A getter rather than a stored value, so every access reads the application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    // Each test is a fresh install in a fresh process.
    @Before
    fun freshInstall() {
        // commit() writes synchronously, so the cleared store is in place before the app reads it
        // on launch.
        Prefs.saveEditor.clear().commit()
        // The holder keeps its state outside the application, so a service stopped or left running
        // by an earlier test would otherwise leak its state into the next.
        VpnStateHolder.connectState = VpnStateHolder.VpnState.DEFAULT
    }

    private fun launch(): MainActivity {
        // The config is fetched asynchronously; launching before it passes would show a screen
        // without keys.
        AppHarness.waitFor { ConfigManager.isPassed() }
        return AppHarness.launch()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * ListView only creates row views once it has been measured and laid out. The 10000 px height
     * gives every key a child. Rows without a beizhu view are skipped, and rows are keyed by its
     * text minus "Remark: ", so a key with no remark is found under "".
     */
    private fun rows(main: MainActivity): Map<String, View> {
        val list = main.listView
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.beizhu) != null }
            .associateBy { it.findViewById<TextView>(R.id.beizhu).text.toString().removePrefix("Remark: ") }
    }

    /** Taps the key's row, then "Connect" in the bottom options. */
    private fun connect(main: MainActivity, name: String) {
        // getValue throws if no row carries that name, so a missing key fails the test here.
        rows(main).getValue(name).performClick()
        val options = main.findViewById<ViewGroup>(R.id.key_optional_container)
        (0 until options.childCount).map { options.getChildAt(it) as TextView }
            .first { it.text == main.getString(R.string.connect_vp) }.performClick()
        idle()
    }

    // The started lists also hold the splash's hand-over and Room's service.
    private fun consentAsked(main: MainActivity) =
        generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.requestCode == 0 }

    /**
     * Also drains the queue, so a second call after a match only sees services started afterwards.
     */
    private fun vpnStarted() = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == V2RayVpnService::class.java.name }

    /** Runs the VPN service the app started, as the system would. */
    private fun runService(): V2RayVpnService {
        // Throws if connecting never asked for the service.
        val started = vpnStarted()!!
        // startCommand(0, 1) delivers the start intent with no flags and start id 1, as a first
        // start; idling afterwards lets the service's posted work reach the main screen.
        val service = Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1).get()
        idle()
        return service
    }

    /**
     * The disconnect view's visibility tracks whether the service is running: it is GONE before
     * runService and VISIBLE after.
     */
    private fun disconnect(main: MainActivity) = main.findViewById<View>(R.id.disconnect)

    /** The first outbound of the V2Ray config that connecting stored. */
    private fun outbound() = JSONObject(app.defaultDPreference.getPrefString("pref_v2ray_config", ""))
        .getJSONArray("outbounds").getJSONObject(0)

    private fun networkCallbacks() =
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks

    @Test
    fun connectAsksConsentThenStartsTheService() {
        val main = launch()
        // Above the balance of 10: the gold-lack panel, and nothing asked or taken.
        connect(main, "Gold")
        // Gold costs 50 and the balance is 10, so the panel shows and nothing is deducted.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.gold_lack_view).visibility)
        assertNull(consentAsked(main))
        assertEquals(10, TaskManager.goldCount)

        // Consent refused: the cost is gone, nothing starts.
        connect(main, "Tokyo")
        // The cost is taken before consent: 10 − 3 = 7, and it is not refunded when consent is
        // refused below.
        assertEquals(7, TaskManager.goldCount)
        val refused = consentAsked(main)!!
        assertEquals(0, refused.requestCode)
        shadowOf(main).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertNull(vpnStarted())

        // Consent granted: the kept key's config is stored and the service runs it.
        connect(main, "Tokyo")
        // A second connect costs again: 7 − 3 = 4.
        assertEquals(4, TaskManager.goldCount)
        val granted = consentAsked(main)!!
        shadowOf(main).receiveResult(granted.intent, Activity.RESULT_OK, null)
        val vnext = outbound().getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(open.localPort, vnext.getInt("port"))
        // The stored config name is the server address of the key.
        assertEquals("127.0.0.1", app.defaultDPreference.getPrefString("pref_v2ray_config_name", ""))
        assertEquals(View.GONE, disconnect(main).visibility)
        val service = runService()
        assertTrue(service.core.isRunning)
        assertEquals(1, networkCallbacks().size)
        assertEquals(View.VISIBLE, disconnect(main).visibility)
    }

    @Test
    fun disconnectStopsTheService() {
        // A null prepare result means VpnService.prepare finds consent already given, so
        // connecting starts the service with no request.
        ShadowVpnService.setPrepareResult(null) // consent given earlier
        val main = launch()
        connect(main, "Paris")
        assertNull(consentAsked(main))
        val service = runService()
        assertEquals("shadowsocks", outbound().getString("protocol"))
        assertEquals(View.VISIBLE, disconnect(main).visibility)

        disconnect(main).performClick()
        // The toast is shown during the click itself, before idle() lets the service stop.
        assertEquals("VPN stopped", ShadowToast.getTextOfLatestToast())
        idle()
        assertFalse(service.core.isRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(networkCallbacks().isEmpty())
        assertEquals(View.GONE, disconnect(main).visibility)
    }

    @Test
    fun badLinkStartsNothing() {
        val main = launch()
        connect(main, "Broken")
        // Consent is still asked for the broken key; only after it is granted does the bad link
        // stop the start.
        val consent = consentAsked(main)!!
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idle()
        assertNull(vpnStarted())
        // The stored config stays at the empty default.
        assertEquals("", app.defaultDPreference.getPrefString("pref_v2ray_config", ""))
        assertEquals(View.GONE, disconnect(main).visibility)
    }

    @Test
    fun pingShowsEachKeysConnectTime() {
        val main = launch()
        // The list footer starts pinging every key.
        main.findViewById<View>(R.id.footer).performClick()
        assertTrue(ShadowToast.showedToast(main.getString(R.string.key_pinging_tips)))
        // Waits until every keyMap entry reads 1, that is, until each key's ping has finished.
        AppHarness.waitFor { main.adapter.keyMap.values.all { it == 1 } }
        val ping = rows(main).mapValues { it.value.findViewById<TextView>(R.id.ping_value).text.toString() }
        // The Tokyo text doubles as the failure message, so a mismatch shows what was displayed.
        assertTrue(ping["Tokyo"], ping["Tokyo"]!!.matches(Regex("\\d+ ms")))
        assertEquals("-1 ms", ping["Paris"])
    }

    // The saved edit, not the imported link, is what connects.
    @Test
    fun editedVmessKeyConnectsWithItsEdit() {
        ShadowVpnService.setPrepareResult(null)
        val main = launch()
        clipboardImport(main, "vmess://" + b64("""{"v":"2","ps":"E","add":"127.0.0.21","port":"1111",
            "id":"9e3b7c2a-0000-4000-8000-000000000009","aid":"0","net":"tcp","type":"none","host":"","path":"","tls":""}"""))
        val detail = openDetail(main, main.adapter.items[0])
        edit(detail, R.string.key_port, "2222")
        detail.findViewById<View>(R.id.right_ok).performClick()
        AppHarness.waitFor { detail.isFinishing }
        // The row is keyed by its empty remark, so this finds the imported key.
        connect(main, "") // an imported vmess key has no remark
        assertEquals(2222, outbound().getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        // The rebuilt link is one line, as other clients read it.
        assertFalse(main.adapter.items[0].url!!.contains('\n'))
    }

    // A hand-made SS link's user info is base64url, here with a '-'.
    @Test
    fun handMadeSsKeyConnectsWithItsPassword() {
        ShadowVpnService.setPrepareResult(null)
        val main = launch()
        main.findViewById<View>(R.id.import_config).performClick()
        // Choosing the hand option starts the key detail screen, which is then opened from main's
        // started intent.
        pick(main.importBottomOptionalView, str(R.string.import_optional_hand))
        val detail = AppHarness.start<KeyDetailActivity>(main)
        edit(detail, R.string.key_remark, "Hand")
        edit(detail, R.string.key_address, "127.0.0.22")
        edit(detail, R.string.key_port, "8388")
        item(detail, R.string.key_enc_method).performClick()
        pick(detail.bottomOptionView, "aes-256-gcm")
        edit(detail, R.string.key_enc_password, "hello~world")
        detail.findViewById<View>(R.id.right_ok).performClick()
        AppHarness.waitFor { detail.isFinishing }
        // The link doubles as the failure message.
        assertTrue(main.adapter.items[0].url, main.adapter.items[0].url.startsWith("ss://YWVzLTI1Ni1nY206aGVsbG9-d29ybGQ@"))
        connect(main, "Hand")
        val server = outbound().getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("aes-256-gcm", server.getString("method"))
        assertEquals("hello~world", server.getString("password"))
    }

    // With ads off every key is free to connect, and the balance stops at 0.
    @Test
    fun costWithAdsOffLeavesBalanceAtZero() {
        val main = launch()
        // The served config file is rewritten in place, and the forced refresh below reads it
        // again.
        File(data, "config.json").writeText(CONFIG.format("false"))
        try {
            ConfigManager.refreshConfig(true)
            AppHarness.waitFor { !ConfigManager.isOpenAd() }
            connect(main, "Gold")
            assertEquals(View.GONE, main.findViewById<View>(R.id.gold_lack_view).visibility)
            // Consent is still requested; if none is, ?.requestCode yields null and the assertion
            // fails.
            assertEquals(0, consentAsked(main)?.requestCode)
            // 10 − 50 would be −40; the balance is clamped at 0 instead.
            assertEquals(0, TaskManager.goldCount)
        } finally {
            File(data, "config.json").writeText(CONFIG.format("true"))
            ConfigManager.refreshConfig(true)
            AppHarness.waitFor { ConfigManager.isOpenAd() }
        }
    }
}
