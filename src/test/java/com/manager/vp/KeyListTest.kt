/*
 * Drives the main screen's key list against a local key server whose keys.json file the tests
 * rewrite, then checks what the list shows. KeyServerData builds the JSON replies and reads the
 * list back. key and keys build /getKey bodies, names and rows read the adapter and the laid-out
 * rows, and pull starts a refresh and waits for loading to end. Each test class writes its server
 * folder once before its tests. A test changes keys.json and then launches the main screen so that
 * launch fetches the new reply. A launch can fall back to what an earlier launch saved, so the
 * order of steps within a test matters.
 */
package com.manager.vp

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.keyfetch.KeyRepository
import app.prefs.Prefs
import com.manager.vp.model.AdKey
import com.manager.vp.KeyServerData.FRANKFURT
import com.manager.vp.KeyServerData.PARIS
import com.manager.vp.KeyServerData.SS
import com.manager.vp.KeyServerData.TOKYO
import com.manager.vp.KeyServerData.keys
import com.manager.vp.KeyServerData.names
import com.manager.vp.KeyServerData.pull
import com.manager.vp.KeyServerData.rows
import com.manager.vp.KeyServerData.text
import com.vpn.sharesites.R
import keyserver.KeyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The key list from the stand-in server, its fallbacks and pull to refresh. */

/** Server data and list views the issue-6 tests share. */
internal object KeyServerData {
    /**
     * Shared prefix of every generated key url; key appends the host, port 8388 and a fragment
     * with the key's name.
     */
    const val SS = "ss://YWVzLTI1Ni1nY206c3RhbmQtaW4tcGFzc3dvcmQ=@"

    /** A server key as /getKey lists it. */
    fun key(name: String, host: String, cc: String, country: String, cost: Int = 0, type: String = "ss") =
        """{"name":"$name","remark":"$name","url":"$SS$host:8388#$name","key_type":"$type","coin_cost":$cost,
        "ss":{"add":"$host","port":"8388","method":"aes-256-gcm","password":"p"},"vmess":{"add":"$host","port":"10086"},
        "isp":{"countryCode":"$cc","country":"$country"}}"""

    /**
     * Wraps the given key objects in a reply envelope; with no keys it yields an empty key_list,
     * and code and msg let a test send the failure replies the app toasts or ignores. Example:
     * keys(TOKYO) gives code 0, an empty msg and a one-element list.
     */
    fun keys(vararg list: String, code: Int = 0, msg: String = "") =
        """{"code":$code,"msg":"$msg","key_list":[${list.joinToString(",")}]}"""

    /**
     * Three keys with distinct hosts and country codes: Tokyo is vmess, Frankfurt has a coin cost
     * of 3, and the others default to ss with cost 0, so the row checks can tell each field apart.
     */
    val TOKYO = key("Tokyo", "127.0.0.2", "jp", "日本", type = "vmess")
    val FRANKFURT = key("Frankfurt", "127.0.0.3", "de", "德国", cost = 3)
    val PARIS = key("Paris", "127.0.0.4", "fr", "法国")

    /** The server keys on the list, in order. */
    fun names(main: MainActivity) = main.adapter.items.filter { it !is AdKey && !it.isLocal }.map { it.remark }

    /**
     * Starts a swipe refresh and blocks until the main screen leaves its loading state, so the
     * list already holds the new reply when this returns.
     */
    fun pull(main: MainActivity) {
        main.listView.refresh()
        AppHarness.waitFor { !main.isLoading }
    }

    /** The key rows as laid out on a tall screen, by their remark. */
    fun rows(main: MainActivity): Map<String, View> {
        val list = main.listView
        // Measuring and laying out at 1080 by 10000 pixels makes the list bind a row for every
        // item; an unlaid-out list has no children to inspect.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        // Only key rows carry the beizhu remark view, so ad rows drop out; each map key is the
        // remark text with its "Remark: " label removed.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.beizhu) != null }
            .associateBy { it.text(R.id.beizhu).removePrefix("Remark: ") }
    }

    /**
     * Reads a child TextView's text as a plain string; the row must contain that id.
     */
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}

/**
 * Checks the first-run list, and the list after a local key is pasted and the server returns two
 * keys.
 */
@RunWith(RobolectricTestRunner::class)
class KeyListTest {
    companion object {
        /**
         * Server folder written once for the class; the test rewrites keys.json in it between
         * launches.
         */
        lateinit var dir: File

        @BeforeClass @JvmStatic
        fun serve() {
            // Starts with an empty key list so the first launch has nothing to show and falls to
            // the empty tips.
            dir = AppHarness.serverData("""{"passed":true,"openad":true,"update":0}""", keys())
            AppHarness.serve(dir)
        }
    }

    // Job 1: no keys shows the tips and the paste panel; later the pasted key and the server's keys
    // with ad rows, each row filled in.
    @Test
    fun listShowsLocalAndServerKeysWithAdRows() {
        val first = AppHarness.launch()
        // With no saved and no server keys, loading is hidden and the empty tips show instead of
        // rows.
        assertEquals(View.GONE, first.loadingView.visibility)
        assertEquals(View.VISIBLE, first.emptyTips.visibility)
        first.emptyTips.performClick()
        assertEquals(View.VISIBLE, first.importConfigView.visibility)
        first.findViewById<EditText>(R.id.input_config).setText(SS + "127.0.0.9:8388#Mine")
        first.findViewById<View>(R.id.add_config).performClick()
        // Waits because the pasted key reaches the adapter asynchronously.
        AppHarness.waitFor { first.adapter.items.any { it.remark == "Mine" } }

        // Changing keys.json before the next launch makes that launch fetch two server keys.
        File(dir, "keys.json").writeText(keys(TOKYO, FRANKFURT))
        val main = AppHarness.launch()
        // Expected order: the local key first, then an ad row, the server keys, and an ad row
        // after them.
        assertEquals(listOf("Mine", "ad", "Tokyo", "Frankfurt", "ad"),
            main.adapter.items.map { if (it is AdKey) "ad" else it.remark })
        assertEquals(View.GONE, main.emptyTips.visibility)
        val rows = rows(main)
        val frankfurt = rows.getValue("Frankfurt")
        // The flag icon follows the country code: "de" gives country_de.
        assertEquals(R.mipmap.country_de, shadowOf(frankfurt.findViewById<ImageView>(R.id.country).drawable).createdFromResId)
        // The country name is the upper-cased code, ping reads 0 ms before any test runs, and the
        // coin cost 3 is shown because it is above zero.
        assertEquals(listOf("DE", "Address: 127.0.0.3", "ss", "0 ms", "3"),
            listOf(R.id.country_name, R.id.address, R.id.type, R.id.ping_value, R.id.coin_cost).map { frankfurt.text(it) })
        assertEquals(View.VISIBLE, frankfurt.findViewById<View>(R.id.coin_cost_container).visibility)
        val tokyo = rows.getValue("Tokyo")
        assertEquals(listOf("JP", "Address: 127.0.0.2", "vmess"), listOf(R.id.country_name, R.id.address, R.id.type).map { tokyo.text(it) })
        // Tokyo's cost is 0, so its coin container is gone.
        assertEquals(View.GONE, tokyo.findViewById<View>(R.id.coin_cost_container).visibility)
        // The cloud mark shows on server keys only, not on the local key.
        assertEquals(View.GONE, rows.getValue("Mine").findViewById<View>(R.id.cloud).visibility)
        assertEquals(View.VISIBLE, tokyo.findViewById<View>(R.id.cloud).visibility)
    }
}

/**
 * Checks which list a launch shows when the reply is empty, failing or absent, and that pulling
 * the list reloads it.
 */
@RunWith(RobolectricTestRunner::class)
class KeyReloadTest {
    companion object {
        lateinit var dir: File

        @BeforeClass @JvmStatic
        fun serve() {
            // Starts with two keys so the first launch can save a list to fall back on.
            dir = AppHarness.serverData("""{"passed":true,"openad":true,"update":0}""", keys(TOKYO, FRANKFURT))
            AppHarness.serve(dir)
        }
    }

    /**
     * Rewrites the reply the next fetch will read.
     */
    private fun reply(json: String) = File(dir, "keys.json").writeText(json)

    // Job 2: with an empty reply or no server the main screen shows the list saved last; code -2
    // toasts its message.
    @Test
    fun emptyOrUnreachableServerShowsSavedList() {
        reply(keys(TOKYO, FRANKFURT))
        // This launch saves Tokyo and Frankfurt as the last good list.
        AppHarness.launch()
        reply(keys())
        // An empty key list does not replace the saved one.
        assertEquals(listOf("Tokyo", "Frankfurt"), names(AppHarness.launch()))
        // Code -2 also falls back to the saved list, but toasts its message.
        reply(keys(code = -2, msg = "Server busy"))
        assertEquals(listOf("Tokyo", "Frankfurt"), names(AppHarness.launch()))
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast())
        // Stopping the server makes the fetch fail outright; the finally block restarts it so
        // later tests in the class still have a server.
        KeyServer.stop()
        try {
            assertEquals(listOf("Tokyo", "Frankfurt"), names(AppHarness.launch()))
        } finally {
            AppHarness.serve(dir)
        }
    }

    // Job 3: pulling the list down reloads the keys.
    @Test
    fun pullReloadsTheList() {
        reply(keys(TOKYO))
        val main = AppHarness.launch()
        reply(keys(TOKYO, FRANKFURT, PARIS))
        // The refresh fetches the three-key reply; the names then match it in order and the
        // refresh spinner has stopped.
        pull(main)
        assertEquals(listOf("Tokyo", "Frankfurt", "Paris"), names(main))
        assertFalse(main.listView.isRefreshing)
    }

    // Rules: failed replies keep the saved list and toast nothing; only a non-empty reply replaces
    // it; a single key gets an ad row after it.
    @Test
    fun failedRepliesKeepSavedList() {
        reply(keys(TOKYO, FRANKFURT))
        AppHarness.launch()
        // Snapshot of the saved list, compared after the bad replies to show that none of them
        // wrote to it.
        val saved = Prefs.getString(KeyRepository.cacheKey, "", false)
        // Bad replies tried in turn: code -1 with a message, code -2 with no message, unparseable
        // JSON, and null, which deletes keys.json so the server has no file to return.
        for (bad in listOf(keys(code = -1, msg = "not shown"), keys(code = -2), "{not json", null)) {
            if (bad == null) File(dir, "keys.json").delete() else reply(bad)
            assertEquals(listOf("Tokyo", "Frankfurt"), names(AppHarness.launch()))
        }
        // No toast at all: code -1's message is never shown, and code -2 with an empty message
        // shows nothing.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(saved, Prefs.getString(KeyRepository.cacheKey, "", false))
        // A one-key reply does replace the saved list.
        reply(keys(PARIS))
        AppHarness.launch()
        reply(keys())
        // The empty reply falls back to the saved Paris list, and even a single key is followed by
        // an ad row.
        assertEquals(listOf("Paris", "ad"), AppHarness.launch().adapter.items.map { if (it is AdKey) "ad" else it.remark })
    }
}
