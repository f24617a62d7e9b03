/*
 * Checks the gold balance screen, its daily sign-in, share, rate, invite and ad tasks, and the
 * panel shown when a key costs more than the balance. One 50-gold key and a config with ads on are
 * served for the class, and each test starts from a cleared preference store with a fresh balance
 * of 10. Screens are opened from the intents their parents started and are kept in a list so that
 * their EventBus registrations can be dropped after each test. Rewards reach TaskManager at once,
 * while the reward toast of a paused screen only appears when it resumes.
 */
package com.manager.vp

import ad.init.AdInitializer
import ad.listener.RewardListener
import ads.AdCellInfo
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ad.model.AdError
import app.prefs.ConfigManager
import app.prefs.Prefs
import app.prefs.RateHelper
import app.prefs.ShareHelper
import app.prefs.TaskManager
import app.util.DateUtils
import com.vpn.sharesites.R
import org.greenrobot.eventbus.EventBus
import org.junit.After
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The gold balance, its daily tasks and rewards, and the gold-lack panel. */
@RunWith(RobolectricTestRunner::class)
class GoldTest {
    companion object {
        /**
         * share_note is the text the share task sends.
         */
        private const val CONFIG = """{"passed": true, "openad": true, "update": 0, "share_note": "Try this app"}"""
        /**
         * Paris costs 50, more than the starting balance of 10, which is what brings up the
         * gold-lack panel.
         */
        private const val KEYS = """{"code": 0, "msg": "", "key_list": [{"name": "Paris", "remark": "Paris",
            "url": "ss://YWVzLTI1Ni1nY206cHc=@127.0.0.4:8388#Paris", "key_type": "ss", "coin_cost": 50,
            "ss": {"add": "127.0.0.4", "port": "8388", "method": "aes-256-gcm", "password": "pw"},
            "isp": {"countryCode": "fr", "country": "France", "city": "Paris", "query": "127.0.0.4"}}]}"""

        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve(AppHarness.serverData(CONFIG, KEYS))
    }

    /**
     * Every activity opened here, so closeScreens can find them after the test.
     */
    private val opened = mutableListOf<Activity>()

    // The store outlives each test's application here; every test starts from a fresh install.
    @Before
    fun freshInstall() {
        Prefs.saveEditor.clear().commit()
    }

    // Screens left over from another test would still take the bus's rewards.
    @After
    fun closeScreens() {
        // Only screens still registered are unregistered, because unregistering one that is not
        // registered is not wanted.
        opened.filter { EventBus.getDefault().isRegistered(it) }.forEach { EventBus.getDefault().unregister(it) }
    }

    private fun launch(): MainActivity {
        AppHarness.waitFor { ConfigManager.isPassed() }
        // AppHarness.launch waits for nothing itself, so the config has to pass first.
        return AppHarness.launch().also { opened += it }
    }

    /** Like AppHarness.start, keeping the controller so the screen can pause and resume. */
    private inline fun <reified T : Activity> open(from: Activity): ActivityController<T> {
        // Takes the next started intent from the parent's queue, so opening screens in order
        // consumes them one by one.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component?.className)
        // setup() takes the screen through create, start and resume, so it is showing and
        // registered before the test taps it.
        return Robolectric.buildActivity(T::class.java, intent).setup().also { opened += it.get() }
    }

    /**
     * The default argument launches a new main screen; passing main reopens the gold screen from
     * the same one.
     */
    private fun goldScreen(main: MainActivity = launch()): ActivityController<AboutGoldActivity> {
        main.findViewById<View>(R.id.gold_main).performClick()
        return open(main)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun isToday(time: Long) = DateUtils.isSameDay(time, System.currentTimeMillis())
    /**
     * The same clock time one calendar day earlier, used to store tasks as done on a previous day.
     */
    private fun yesterday() = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis

    /** The chooser reports the app the user picked through its IntentSender. */
    private fun pickShareTarget(chooser: Intent, from: Activity) {
        // Firing the sender stands in for the user picking a target; the app rewards on that
        // callback, not on starting the chooser.
        chooser.getParcelableExtra<IntentSender>(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)!!
            .sendIntent(from, 0, Intent(), null, null)
        // Lets the delivered callback and the balance update run.
        idle()
    }

    @Test
    fun goldScreenOpensFromMainAndSettings() {
        // Stored before launch, so the screens read 37 instead of the starting 10.
        Prefs.putInt(TaskManager.goldKey, 37, false)
        val main = launch()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.gold_main).visibility)
        main.findViewById<View>(R.id.gold_main).performClick()
        val gold = open<AboutGoldActivity>(main).get()
        assertEquals("You have 37 gold", text(gold, R.id.current_gold))
        assertEquals("Daily sign-in: +2 gold", text(gold, R.id.task_sign_content))
        assertEquals("Done today: 0/1", text(gold, R.id.task_sign_content_desc))
        assertEquals("Share the app: +3 gold", text(gold, R.id.task_share_content))
        assertEquals("Done today: 0/3", text(gold, R.id.task_share_content_desc))
        assertEquals("Rate us: +20 gold", text(gold, R.id.task_rate_content))
        assertEquals("Enter an invite code: +20 gold", text(gold, R.id.invite_content))
        assertEquals("Ads watched today: 0/5", text(gold, R.id.task_ad_content_desc))

        click(main, R.id.settings)
        val settings = open<SettingsActivity>(main).get()
        click(settings, R.id.gold)
        assertEquals("You have 37 gold", text(open<AboutGoldActivity>(settings).get(), R.id.current_gold))
    }

    @Test
    fun signOnceADay() {
        val gold = goldScreen().get()
        click(gold, R.id.task_sign_finish)
        idle()
        // Sign-in adds 2: 10 + 2 = 12.
        assertEquals(12, TaskManager.goldCount)
        assertEquals("You have 12 gold", text(gold, R.id.current_gold))
        assertEquals("You earned 2 gold", ShadowToast.getTextOfLatestToast())
        // One sign-in a day, so the button is disabled once it has been used.
        assertFalse(gold.findViewById<View>(R.id.task_sign_finish).isEnabled)
        assertEquals("Done today: 1/1", text(gold, R.id.task_sign_content_desc))
    }

    @Test
    fun shareRewardsThroughChooserCallback() {
        val screen = goldScreen()
        val gold = screen.get()
        click(gold, R.id.task_share_finish)
        val chooser = shadowOf(gold).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Try this app", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Opening the chooser from the gold screen marks the share with source 100, which is what
        // makes it pay.
        assertEquals(100, ShareHelper.sourceId)
        // Pausing first checks that the reward still arrives while the screen is in the
        // background.
        screen.pause()
        pickShareTarget(chooser, gold)
        // Share adds 3: 10 + 3 = 13.
        assertEquals(13, TaskManager.goldCount)
        assertEquals("Done today: 1/3", text(gold, R.id.task_share_content_desc))
        // The toast waits for the screen to resume.
        assertNull(ShadowToast.getLatestToast())
        screen.resume()
        assertEquals("You earned 3 gold", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rateOpensStoreOncePerVersion() {
        val screen = goldScreen()
        val gold = screen.get()
        assertEquals(View.VISIBLE, gold.findViewById<View>(R.id.task_rate_container).visibility)
        click(gold, R.id.task_rate_finish)
        val store = shadowOf(gold).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("http://play.google.com/store/apps/details?id=com.vpn.sharesites", store.dataString)
        idle()
        // Rating adds 20 as soon as the store is opened: 10 + 20 = 30.
        assertEquals(30, TaskManager.goldCount)
        // The version it was rated in is stored, so the rate task stays hidden until the version
        // code changes.
        assertEquals(RateHelper.versionCode, Prefs.getInt(TaskManager.rateVersionKey, -1, false))
        assertEquals(View.GONE, gold.findViewById<View>(R.id.task_rate_container).visibility)
        screen.pause().resume()
        assertEquals("You earned 20 gold", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun watchAdRewardsOneToSeven() {
        val screen = goldScreen()
        val gold = screen.get()
        var closes = 0
        // Registers a listener on the reward placement to count closes, as a view of how many ads
        // actually ran.
        AdInitializer.adArea.loadAd(AdInitializer.AdPlacement.REWARD.label, true, object : RewardListener {
            override fun onAdClosed(metadata: AdCellInfo) { closes++ }
            override fun onAdLoaded(metadata: AdCellInfo) {}
            override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {}
            override fun onAdCompleted(metadata: AdCellInfo, completed: Boolean, error: AdError) {}
            override fun onRewardEarned(metadata: AdCellInfo, amount: Int) {}
        })
        click(gold, R.id.task_ad_finish)
        // Two taps within one second must run only one ad.
        click(gold, R.id.task_ad_finish) // within the same second: ignored
        idle()
        assertEquals(1, closes)
        val earned = TaskManager.goldCount - 10
        // The reward varies from 1 to 7 gold, so only the range is checked.
        assertTrue("earned $earned", earned in 1..7)
        assertEquals("Ads watched today: 1/5", text(gold, R.id.task_ad_content_desc))
        assertNull(ShadowToast.getLatestToast())
        screen.pause().resume()
        assertEquals("You earned $earned gold", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inviteCodeOfSixCharactersOnce() {
        val gold = goldScreen().get()
        fun enter(code: String) {
            click(gold, R.id.task_invited_finish)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(code)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            // The dialog closes whether the code is accepted or rejected.
            assertFalse(dialog.isShowing)
        }
        // Five characters are rejected and earn nothing.
        enter("12345")
        assertEquals("The invite code is not valid", ShadowToast.getTextOfLatestToast())
        assertEquals(10, TaskManager.goldCount)
        enter("AB12CD")
        // A six-character code adds 20: 10 + 20 = 30, and the invite task is then hidden.
        assertEquals(30, TaskManager.goldCount)
        assertEquals("You earned 20 gold", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, gold.findViewById<View>(R.id.task_invited_container).visibility)
    }

    @Test
    fun goldLackPanelForACostlyKey() {
        val main = launch()
        val lack = main.findViewById<View>(R.id.gold_lack_view)
        fun connect() {
            keyRow(main).performClick()
            // The first option in the bottom container is taken to be connect.
            main.findViewById<ViewGroup>(R.id.key_optional_container).getChildAt(0).performClick()
            assertEquals(View.VISIBLE, lack.visibility)
        }
        connect()
        assertEquals("Not enough gold (you have 10). Watch an ad to earn more.", text(main, R.id.gold_lack_content))
        // Each of three ways closes the panel: its close button, the space around it, or watching
        // an ad.
        click(main, R.id.gold_lack_close)
        assertEquals(View.GONE, lack.visibility)
        connect()
        click(main, R.id.gold_white_space)
        assertEquals(View.GONE, lack.visibility)
        connect()
        click(main, R.id.gold_lack_show_ad)
        idle()
        assertEquals(View.GONE, lack.visibility)
        // The ad pays 1 to 7 gold on top of 10, hence 11 to 17.
        assertTrue(TaskManager.goldCount in 11..17)
    }

    private fun keyRow(main: MainActivity): View {
        val list = main.listView
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.beizhu)?.text?.contains("Paris") == true }
    }

    @Test
    fun settingsBalanceFollowsGoldEvents() {
        val main = launch()
        click(main, R.id.settings)
        val settings = open<SettingsActivity>(main).get()
        assertEquals("10", text(settings, R.id.gold_num))
        click(settings, R.id.gold)
        click(open<AboutGoldActivity>(settings).get(), R.id.task_sign_finish)
        idle()
        // The settings screen below updates its balance from the gold event, without being
        // reopened.
        assertEquals("12", text(settings, R.id.gold_num))
    }

    @Test
    fun signAndShareCountsResetOnANewDay() {
        Prefs.putInt(TaskManager.goldKey, 5, false)
        // Sign and share last happened yesterday, so today's counts must start from 0.
        Prefs.putLong(TaskManager.signTimeKey, yesterday(), false)
        Prefs.putLong(TaskManager.shareTimeKey, yesterday(), false)
        // Yesterday's share count of 3 would fill today's limit if it were not reset.
        TaskManager.setShareCount(3)
        val main = launch()
        val gold = goldScreen(main).get()
        assertTrue(gold.findViewById<View>(R.id.task_sign_finish).isEnabled)
        assertEquals("Done today: 0/3", text(gold, R.id.task_share_content_desc))
        click(gold, R.id.task_sign_finish)
        idle()
        // 5 + 2 = 7.
        assertEquals(7, TaskManager.goldCount)

        // Three shares fill the day; the count restarted from yesterday's 3.
        repeat(3) {
            click(gold, R.id.task_share_finish)
            pickShareTarget(shadowOf(gold).nextStartedActivity, gold)
        }
        // Three shares of 3: 7 + 9 = 16.
        assertEquals(16, TaskManager.goldCount)
        assertEquals("Done today: 3/3", text(gold, R.id.task_share_content_desc))
        assertFalse(gold.findViewById<View>(R.id.task_share_finish).isEnabled)

        // A reopened screen keeps today's counts.
        val again = goldScreen(main).get()
        assertFalse(again.findViewById<View>(R.id.task_sign_finish).isEnabled)
        assertFalse(again.findViewById<View>(R.id.task_share_finish).isEnabled)
    }

    @Test
    fun shareFromSettingsEarnsNothing() {
        val main = launch()
        click(main, R.id.settings)
        val settings = open<SettingsActivity>(main).get()
        click(settings, R.id.gold)
        // Consumes the gold screen's start intent, so the next started activity in settings is the
        // chooser.
        open<AboutGoldActivity>(settings)
        click(settings, R.id.share_app)
        pickShareTarget(shadowOf(settings).nextStartedActivity, settings)
        // A share begun from settings carries source 0 and earns nothing, even with a gold screen
        // open.
        assertEquals(0, ShareHelper.sourceId)
        assertEquals(10, TaskManager.goldCount)
    }

    @Test
    fun adCountsUpToFiveADayAndTipsWhenNoneLoaded() {
        Prefs.putLong(TaskManager.adTimeKey, yesterday(), false)
        // Yesterday's count is the full 5, which the new day resets to 0/5.
        TaskManager.setAdCount(5)
        val gold = goldScreen().get()
        assertEquals("Ads watched today: 0/5", text(gold, R.id.task_ad_content_desc))
        fun tapEachSecond(times: Int) = repeat(times) {
            // Moves the clock 1100 ms past the current uptime before each tap, so the one-second
            // repeat guard lets every tap through.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1100)
            click(gold, R.id.task_ad_finish)
        }
        // Three reward ads are loaded; a fourth tap before they reload finds none.
        tapEachSecond(3)
        assertNull(ShadowToast.getLatestToast())
        tapEachSecond(1)
        // The fourth tap finds no loaded reward ad and shows the loading tip.
        assertEquals("The ad is loading, please wait", ShadowToast.getTextOfLatestToast())
        idle()
        assertEquals("Ads watched today: 3/5", text(gold, R.id.task_ad_content_desc))
        // Watching an ad moves the stored ad time to today.
        assertTrue(isToday(TaskManager.adTime))
        tapEachSecond(2)
        idle()
        assertEquals("Ads watched today: 5/5", text(gold, R.id.task_ad_content_desc))
        // After five ads in a day the button is disabled.
        assertFalse(gold.findViewById<View>(R.id.task_ad_finish).isEnabled)
    }

    @Test
    fun rateAndInviteShowOnlyUntilDone() {
        // Rated in the current version and already invited, so both tasks start hidden.
        Prefs.putInt(TaskManager.rateVersionKey, RateHelper.versionCode, false)
        Prefs.putInt(TaskManager.invitedKey, 1, false)
        val main = launch()
        val gold = goldScreen(main).get()
        assertEquals(View.GONE, gold.findViewById<View>(R.id.task_rate_container).visibility)
        assertEquals(View.GONE, gold.findViewById<View>(R.id.task_invited_container).visibility)

        // An update brings the rate task back.
        Prefs.putInt(TaskManager.rateVersionKey, RateHelper.versionCode - 1, false)
        val updated = goldScreen(main).get()
        assertEquals(View.VISIBLE, updated.findViewById<View>(R.id.task_rate_container).visibility)
    }
}
