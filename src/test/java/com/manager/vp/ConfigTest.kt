/*
 * Tests how the config fetched from the key server drives the main and settings screens, the
 * update prompts, the timing of the next fetch and a language change. The companion writes the
 * server data into one temporary folder and starts the server once; tests change what it serves by
 * rewriting config.json and keys.json there. The application and its ConfigManager outlive each
 * test. So nextStart unregisters the test's screens from EventBus and writes a config carrying the
 * next start note, and started waits for the config with that note. Each test therefore begins
 * from a fresh fetch.
 */
package com.manager.vp

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import app.prefs.ConfigManager
import app.prefs.ConfigReceivedHandler
import app.prefs.Prefs
import app.prefs.RateHelper
import com.manager.vp.KeyServerData.FRANKFURT
import com.manager.vp.KeyServerData.PARIS
import com.manager.vp.KeyServerData.TOKYO
import com.manager.vp.KeyServerData.keys
import com.manager.vp.KeyServerData.names
import com.manager.vp.KeyServerData.pull
import com.manager.vp.KeyServerData.rows
import com.manager.vp.KeyServerData.text
import com.manager.vp.model.AdKey
import com.manager.vp.model.Config
import com.vpn.sharesites.R
import keyserver.KeyServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The config from the stand-in server, the update prompts, a language change. */

private const val DL = "https://dl.keyserver.example/app.apk"

/**
 * The note becomes share_note, the only field the tests use to tell one fetch from another. note
 * and url are inserted without escaping, so they must not contain quotes.
 */
private fun config(note: String, update: Int = 0, passed: Boolean = true, openad: Boolean = true, url: String = DL) =
    """{"passed":$passed,"openad":$openad,"update":$update,"share_note":"$note","download_url":"$url",
    "tutorials":[{"key_type":"ss","url":"https://help.keyserver.example/ss"}]}"""

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    companion object {
        /**
         * Set in serve and shared by every test, which rewrites files in it.
         */
        lateinit var dir: File

        // The config fetched as the application starts has the note "start N" in test N.
        var start = 0

        @BeforeClass @JvmStatic
        fun serve() {
            dir = AppHarness.serverData(config("start 0"), keys(TOKYO, FRANKFURT))
            AppHarness.serve(dir)
        }
    }

    /**
     * Every screen this test built, so nextStart can unregister each one.
     */
    private val opened = mutableListOf<Activity>()

    private fun serverConfig(json: String) = File(dir, "config.json").writeText(json)

    // The fetched config becomes current a moment before it is cached.
    private fun started() = AppHarness.waitFor {
        // Both sources are checked because for a moment either one can still hold the previous
        // start's note.
        Config.parse(Prefs.getString(ConfigManager.cacheKey, "", false))?.shareNote == "start $start"
            && ConfigManager.getShareNote() == "start $start"
    }

    private fun launch() = AppHarness.launch().also { opened += it }

    private fun settings(main: MainActivity): SettingsActivity {
        main.findViewById<View>(R.id.settings).performClick()
        return AppHarness.start<SettingsActivity>(main).also { opened += it }
    }

    /**
     * Advances the virtual clock and runs the tasks scheduled within it; this is how tests cross
     * the ten-minute fetch window.
     */
    private fun later(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    private fun visible(activity: Activity, vararg ids: Int) = ids.map { activity.findViewById<View>(it).visibility == View.VISIBLE }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun checkUpdate(settings: SettingsActivity) = settings.findViewById<View>(R.id.check_update).performClick()

    @After
    fun nextStart() {
        // This test's screens stop listening, and the next start fetches a config of its own.
        opened.forEach { EventBus.getDefault().unregister(it) }
        // start is incremented before the write, so the note names the next test's number, which
        // its started call expects.
        serverConfig(config("start ${++start}"))
        File(dir, "keys.json").writeText(keys(TOKYO, FRANKFURT))
    }

    // Job 4: the config fetched at start is cached under the version code and drives both screens;
    // the main screen fetches again only ten minutes after the last fetch.
    @Test
    fun configDrivesScreens() {
        started()
        // The cache key is c_f_g_ad_ followed by the version code, read here without
        // ConfigManager.cacheKey.
        assertEquals("start $start", Config.parse(Prefs.getString("c_f_g_ad_${RateHelper.versionCode}", "", false))!!.shareNote)
        val main = launch()
        // passed and openad are both true, so the gold entry and the banner container are visible.
        assertEquals(listOf(true, true), visible(main, R.id.gold_main, R.id.banner_container))
        val settings = settings(main)
        assertEquals(listOf(true, true, true, true), visible(settings, R.id.gold, R.id.share_app, R.id.download_app, R.id.totual_user))
        settings.findViewById<View>(R.id.download_app).performClick()
        assertEquals(DL, shadowOf(settings).nextStartedActivity.dataString)
        settings.findViewById<View>(R.id.totual_user).performClick()
        // The positive button opens the tutorial URL listed for key_type ss.
        click(settings.currentDialog!!, BUTTON_POSITIVE)
        assertEquals("https://help.keyserver.example/ss", shadowOf(settings).nextStartedActivity.dataString)

        // The server now serves a config with passed, openad and url cleared; screens already
        // built keep the old config.
        serverConfig(config("", passed = false, openad = false, url = ""))
        // Nine minutes after the fetch, this launch fetches nothing, so the note stays unchanged.
        later(9)
        launch()
        assertEquals("start $start", ConfigManager.getShareNote())
        // One more minute reaches ten, so the next launch fetches the new config.
        later(1)
        val next = launch()
        AppHarness.waitFor { !ConfigManager.isOpenAd() }
        // pull reloads the list under openad false, so the rebuilt adapter holds no ad items.
        pull(next)
        assertTrue(next.adapter.items.none { it is AdKey })
        // With passed false, the gold, share and tutorial entries are hidden.
        assertEquals(listOf(false, false, false), visible(settings(next), R.id.gold, R.id.share_app, R.id.totual_user))
    }

    // Job 5: update 1 prompts each main screen once, with a way out; update 2 prompts every time
    // without one; Settings -> check update asks the server when tapped. The prompts are checked
    // on the screens open before each fetch.
    @Test
    fun updatePrompts() {
        started()
        val first = launch()
        assertNull(first.currentDialog)
        serverConfig(config("one", update = 1, url = "$DL?v=1"))
        later(10)
        val second = launch()
        AppHarness.waitFor { first.currentDialog?.isShowing == true }
        // Under update 1 the negative button is visible, giving the user a way out.
        assertEquals(View.VISIBLE, first.currentDialog!!.getButton(BUTTON_NEGATIVE).visibility)
        click(first.currentDialog!!, BUTTON_POSITIVE)
        // The positive button opens the config's download_url, including its v=1 query.
        assertEquals("$DL?v=1", shadowOf(first).nextStartedActivity.dataString)

        // Within ten minutes of the last fetch a new screen fetches nothing.
        val third = launch()
        assertNull(third.currentDialog)
        serverConfig(config("one again", update = 1))
        later(10)
        val fourth = launch()
        AppHarness.waitFor { third.currentDialog?.isShowing == true }
        // The new config is also update 1, yet first's earlier prompt stays closed.
        assertFalse(first.currentDialog!!.isShowing)
        // The negative button closes the prompt without opening anything.
        click(third.currentDialog!!, BUTTON_NEGATIVE)
        assertFalse(third.currentDialog!!.isShowing)

        serverConfig(config("two", update = 2, url = "$DL?v=2"))
        later(10)
        launch()
        val mains = listOf(first, second, third, fourth)
        // update 2 reaches all four screens, including first and third, which had already answered
        // an update 1 prompt.
        AppHarness.waitFor { mains.all { it.currentDialog?.isShowing == true } }
        for (main in mains) {
            assertEquals(View.GONE, main.currentDialog!!.getButton(BUTTON_NEGATIVE).visibility)
        }

        val settings = settings(fourth)
        checkUpdate(settings)
        // Settings keeps its own dialog field, separate from currentDialog.
        AppHarness.waitFor { settings.dialog?.isShowing == true }
        val dialog = settings.dialog as AlertDialog
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).visibility)
        click(dialog, BUTTON_POSITIVE)
        assertEquals("$DL?v=2", shadowOf(settings).nextStartedActivity.dataString)
        // With update 0 on the server, a check shows the already-released toast instead of a
        // dialog.
        serverConfig(config("none"))
        checkUpdate(settings)
        AppHarness.waitFor { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.update_already_release_tips) }
    }

    // Job 6: a new locale posts LangChangeEvent; the list and the config reload, the rows in Chinese.
    @Test
    fun languageChangeReloadsListAndConfig() {
        started()
        val main = launch()
        // getValue throws if no row is named Tokyo. In the default locale its country shows as JP.
        assertEquals("JP", rows(main).getValue("Tokyo").text(R.id.country_name))
        File(dir, "keys.json").writeText(keys(TOKYO, FRANKFURT, PARIS))
        serverConfig(config("zh"))
        // +zh adds the Chinese qualifier to the current ones; calling onConfigurationChanged on
        // the application is what triggers the reload.
        RuntimeEnvironment.setQualifiers("+zh")
        App.context.onConfigurationChanged(App.context.resources.configuration)
        AppHarness.waitFor { !main.isLoading && ConfigManager.getShareNote() == "zh" }
        // The reload also picks up the Paris key written before the change.
        assertEquals(listOf("Tokyo", "Frankfurt", "Paris"), names(main))
        assertEquals("日本", rows(main).getValue("Tokyo").text(R.id.country_name))
        // A later change in the same language, a rotation say, reloads nothing.
        App.context.onConfigurationChanged(App.context.resources.configuration)
        // isLoading is read straight after the call, with no idling, so false means no reload was
        // started.
        assertFalse(main.isLoading)
    }

    // Rules: a fetched config becomes current and is cached, a missing one changes nothing, the
    // cache is read back at start; Settings opens the store unless passed with a download URL, has
    // a way out for update 1, and toasts for any other value or no reply.
    @Test
    fun cacheAndUpdateRules() {
        started()
        val time = ConfigManager.lastFetchTime
        // A null config leaves both the fetch time and the current note unchanged.
        ConfigReceivedHandler(null)
        assertEquals(time, ConfigManager.lastFetchTime)
        assertEquals("start $start", ConfigManager.getShareNote())
        ConfigReceivedHandler(Config.parse(config("not passed", passed = false)))
        // Even a config that is not passed is cached.
        assertEquals("not passed", Config.parse(Prefs.getString(ConfigManager.cacheKey, "", false))!!.shareNote)

        val settings = settings(launch())
        // The server offers update 1, but the current config decides where the positive button
        // leads.
        serverConfig(config("x", update = 1))
        for (current in listOf(config("not passed", passed = false), config("no url", url = ""))) {
            ConfigReceivedHandler(Config.parse(current))
            checkUpdate(settings)
            AppHarness.waitFor { settings.dialog?.isShowing == true }
            val dialog = settings.dialog as AlertDialog
            assertEquals(View.VISIBLE, dialog.getButton(BUTTON_NEGATIVE).visibility)
            click(dialog, BUTTON_POSITIVE)
            // When the current config is not passed, or has an empty download_url, the positive
            // button opens the store page for the package instead of a download URL.
            assertEquals("http://play.google.com/store/apps/details?id=com.vpn.sharesites",
                shadowOf(settings).nextStartedActivity.dataString)
        }
        serverConfig(config("x", update = 3))
        checkUpdate(settings)
        // update 3 is neither 1 nor 2, so the check shows the first toast.
        AppHarness.waitFor { ShadowToast.shownToastCount() == 1 }
        // With the server stopped the check gets no reply and shows a second toast.
        KeyServer.stop()
        try {
            checkUpdate(settings)
            AppHarness.waitFor { ShadowToast.shownToastCount() == 2 }
            // Writing the cache directly and then calling loadConfig shows that a cached config
            // becomes current without a fetch.
            Prefs.putString(ConfigManager.cacheKey, config("cached"), false)
            ConfigManager.loadConfig()
            assertEquals("cached", ConfigManager.getShareNote())
        } finally {
            // Runs in finally so later tests can still fetch if an assert failed. serve picks a
            // new port and updates keyserver.url to match.
            AppHarness.serve(dir)
        }
    }
}
