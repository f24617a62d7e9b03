/*
 * Launches the app under Robolectric and checks its ad placements. It covers which formats the
 * registry holds after start-up, the splash banner and the list banners with their native
 * templates, native listener callbacks, and interstitials opened by a footer tap and a list
 * refresh. It also checks that loaded ads expire after fifty minutes. Before any test, the
 * companion starts the key server with one key that points at a loopback socket, so the launch
 * path has a config and a key to show. Tests reach the main screen through launch and idle the
 * main looper so posted ad work runs before each assertion.
 */
package ads

import ad.banner.AdmobAdListener
import ad.banner.AdmobNativeLoader
import ad.banner.BannerLoader
import ad.banner.BannerPool
import ad.init.AdInitializer
import ad.listener.InterstitialListener
import ad.listener.NativeListener
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ad.model.AdError
import app.prefs.ConfigManager
import com.ad.a.AdBanner
import com.ad.a.view.TemplateView
import com.google.android.gms.ads.AdView
import com.manager.vp.AboutGoldActivity
import com.manager.vp.AppHarness
import com.manager.vp.MainActivity
import com.manager.vp.SplashActivity
import com.vpn.sharesites.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/**
 * The ads of the app's screens, through the AdMob stand-in. The reward ads are GoldTest's
 * watchAdRewardsOneToSeven and goldLackPanelForACostlyKey.
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    companion object {
        // The key's ping lands here.
        private val pingTarget = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

        /**
         * The key costs no coins and points at the loopback socket, so the main list shows this
         * one key row with the ad row after it.
         */
        private val key = """{"name": "Local", "remark": "Local", "key_type": "ss", "coin_cost": 0,
            "url": "ss://YWVzLTI1Ni1nY206cHc=@127.0.0.1:${pingTarget.localPort}#Local",
            "ss": {"add": "127.0.0.1", "port": "${pingTarget.localPort}", "method": "aes-256-gcm", "password": "pw"}}"""

        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve(AppHarness.serverData("""{"passed": true, "openad": true, "update": 0}""",
            """{"code": 0, "msg": "", "key_list": [$key]}"""))
    }

    /**
     * This runs only the tasks already due on the main looper and does not move the clock, so
     * delayed work needs idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity {
        // The config is fetched in the background as the application starts. Waiting for isPassed
        // means the screens are built after that config is current.
        AppHarness.waitFor { ConfigManager.isPassed() }
        return AppHarness.launch()
    }

    /** The list's rows once laid out: the key, then an ad row. */
    private fun rows(main: MainActivity): List<View> {
        val list = main.listView
        // A ListView creates no children until it is laid out. Zero measure specs and a
        // 10000-pixel-tall layout make every row of this short list a child.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The native ad an AdBanner shows: its template's texts by view id. */
    private fun shownAd(banner: AdBanner): Map<Int, String?> {
        // The template is expected as the banner's first child; the cast throws if any other view
        // sits there.
        val template = banner.getChildAt(0) as TemplateView
        return listOf(R.id.native_headline, R.id.native_body, R.id.native_call_to_action)
            .associateWith { template.findViewById<TextView>(it)?.text?.toString() }
    }

    private fun countOpens(uuid: String): () -> Int {
        // opens lives in the closure, so the returned lambda reads the count as it stands when
        // called, including opens from later taps and refreshes.
        var opens = 0
        // Registers with the reload flag true. Only onAdOpened is counted; the other callbacks are
        // left empty.
        AdInitializer.adArea.loadAd(uuid, true, object : InterstitialListener {
            override fun onAdOpened(metadata: AdCellInfo) { opens++ }
            override fun onAdLoaded(metadata: AdCellInfo) {}
            override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {}
            override fun onAdClosed(metadata: AdCellInfo) {}
            override fun onAdClicked(metadata: AdCellInfo) {}
        })
        return { opens }
    }

    @Test
    fun startUpRegistersAndLoadsEveryPlacement() {
        launch()
        val registry = AdInitializer.adArea.registry
        // toList keeps the map's iteration order, so this assertion checks the order of the
        // formats as well as which ones are present.
        assertEquals(listOf("BANNER", "PAGE", "NATIVE", "REWARD"), registry.formats.keys.toList())
        // Nothing was shown yet: only prepare's preload can have loaded these.
        assertTrue(registry.isReady("PAGE"))
        assertTrue(registry.isReady("REWARD"))
        // Maps every cell of every BANNER group to its pool key. A key absent from the pool yields
        // null and fails the all check below.
        val banners = BannerLoader.loader.loaders["BANNER"]!!.cellGroups.flatten().map { BannerPool.pool.bannerKey(it) }
        assertTrue(banners.all { BannerPool.pool.banners[it]?.isReady() == true })
    }

    @Test
    fun splashShowsItsBannerAndHandsOver() {
        AppHarness.bindRoom()
        val app = RuntimeEnvironment.getApplication()
        // The splash is built directly rather than through AppHarness.launch, so its banner can be
        // inspected before it hands over.
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        idle()
        val banner = splash.findViewById<AdBanner>(R.id.preload_ad)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Sample ad", shownAd(banner)[R.id.native_headline])
        // The first splash of the process waits five seconds for its ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // start throws unless the splash's last started activity is MainActivity, so this line
        // asserts the hand-over.
        AppHarness.start<MainActivity>(splash)
    }

    @Test
    fun bannersShowNativeAdsAndTheAdaptiveBanner() {
        val main = launch()
        // The ad row is whichever child contains an adbanner view; first throws if the list shows
        // none.
        val adRow = rows(main).first { it.findViewById<View>(R.id.adbanner) != null }
        idle()
        val rowBanner = adRow.findViewById<AdBanner>(R.id.adbanner)
        // Size 1: the small template, without the body text.
        assertEquals(mapOf(R.id.native_headline to "Sample ad", R.id.native_body to null, R.id.native_call_to_action to "Open"),
            shownAd(rowBanner))
        assertEquals(View.VISIBLE, adRow.findViewById<View>(R.id.ad_banner_container).visibility)

        val bannerContainer = main.findViewById<ViewGroup>(R.id.banner_container)
        assertEquals(View.VISIBLE, bannerContainer.visibility)
        // The bottom container's first child is an AdView, the adaptive banner, not a native
        // template.
        assertTrue(bannerContainer.getChildAt(0) is AdView)

        main.findViewById<View>(R.id.gold_main).performClick()
        // Tapping gold_main must start AboutGoldActivity, or start throws.
        val gold = AppHarness.start<AboutGoldActivity>(main)
        idle()
        // Size 2: the bigger template.
        assertEquals(mapOf(R.id.native_headline to "Sample ad", R.id.native_body to "A placeholder native ad.",
            R.id.native_call_to_action to "Open"), shownAd(gold.findViewById(R.id.adbanner)))
    }

    // A native listener, whatever loadAd's reload flag, hears a bound ad as loaded,
    // a tap as a click, and its release as a close.
    @Test
    fun nativeListenersHearLoadClickAndRelease() {
        val heard = mutableListOf<String>()
        // Registered before launch with reload false, so the listener is already in place when the
        // list's banner binds its ad.
        AdInitializer.adArea.loadAd("BANNER", false, object : NativeListener {
            override fun onAdLoaded(metadata: AdCellInfo) { heard += "loaded" }
            override fun onAdClicked(metadata: AdCellInfo) { heard += "clicked" }
            override fun onAdClosed(metadata: AdCellInfo) { heard += "closed" }
        })
        val main = launch()
        val banner = rows(main).first { it.findViewById<View>(R.id.adbanner) != null }.findViewById<AdBanner>(R.id.adbanner)
        idle()
        assertTrue("loaded" in heard && "clicked" !in heard)
        heard.clear()
        // Reads AdBanner's private currentAd by reflection to reach the bound loader; the cast
        // throws if the banner holds any other type.
        val ad = AdBanner::class.java.getDeclaredField("currentAd").apply { isAccessible = true }.get(banner) as AdmobNativeLoader
        AdmobAdListener(ad).onAdClicked() // as the SDK reports a tap
        ad.release()
        // heard was cleared after the load, so only the click and the close caused by release are
        // expected, in that order.
        assertEquals(listOf("clicked", "closed"), heard)
    }

    @Test
    fun pingAndPullShowTheInterstitial() {
        val main = launch()
        // The counter is registered before either trigger, so both openings are heard.
        val opens = countOpens("PAGE")
        main.findViewById<View>(R.id.footer).performClick()
        idle()
        // The footer tap alone opens one interstitial.
        assertEquals(1, opens())
        main.listView.refresh()
        idle()
        // The refresh opens a second one, so a PAGE ad is available again after the first was
        // shown.
        assertEquals(2, opens())
    }

    @Test
    fun loadedAdsExpireAfterFiftyMinutesUntilTheReload() {
        val main = launch()
        val registry = AdInitializer.adArea.registry
        val opens = countOpens("PAGE")
        // ShadowSystemClock moves the clock without running looper tasks, so no reload runs during
        // these steps. At 49 minutes the ads are still within their fifty-minute life; at 51 they
        // are past it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(49))
        assertTrue(registry.isReady("PAGE") && registry.isReady("REWARD"))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertFalse(registry.isReady("PAGE") || registry.isReady("REWARD"))
        main.listView.refresh()
        idle()
        // The expired ad is not shown, so this refresh opens nothing.
        assertEquals(0, opens())
        // The chain's ten-minute reload brings fresh ads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(registry.isReady("PAGE") && registry.isReady("REWARD"))
        main.listView.refresh()
        idle()
        // After the reload, the same refresh opens one interstitial, heard by the listener
        // registered before the expiry.
        assertEquals(1, opens())
    }
}
