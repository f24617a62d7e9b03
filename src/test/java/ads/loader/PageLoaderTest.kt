/*
 * Builds interstitial placements straight from AdConfig and PageLoader, without launching the app.
 * It then watches which cells report loaded or failed as the main looper's clock advances.
 * Placement registers a listener that records cell ids, gives each cell a priority from its list
 * and starts preload at once. The tests check that the page and ad budgets stop the chain, and
 * that a no-fill cell counts as done until the ten-minute reload.
 */
package ads.loader

import ad.listener.AdListenerRegistry
import ad.listener.InterstitialListener
import ads.AdCellInfo
import android.app.Activity
import android.os.Looper
import app.ad.model.AdCell
import app.ad.model.AdError
import app.ad.model.AdType
import app.ad.model.Advertisement
import app.ad.model.Platform
import com.google.android.gms.ads.AdRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The page-loading chain of PageLoader and LoadMessageCallback, on interstitials of the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PageLoaderTest {

    /** An interstitial placement with one cell per priority given; what its listeners hear. */
    private class Placement(uuid: String, priorities: List<Int>, caches: Map<String, Triple<Int, Int, Int>> = emptyMap()) {
        val loaded = mutableListOf<String>()
        val failed = mutableListOf<String>()

        init {
            // The listener is registered under the placement's uuid before preload starts, so the
            // first results are already recorded.
            AdListenerRegistry.listener.registerInterstitialListener(uuid, true, object : InterstitialListener {
                override fun onAdLoaded(metadata: AdCellInfo) { loaded += metadata.cell.id }
                override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) { failed += metadata.cell.id }
                override fun onAdOpened(metadata: AdCellInfo) {}
                override fun onAdClosed(metadata: AdCellInfo) {}
                override fun onAdClicked(metadata: AdCellInfo) {}
            })
            // caches is keyed by uuid; a triple there replaces the interstitial default budget for
            // that one placement, as placement B shows.
            val env = AdConfig(RuntimeEnvironment.getApplication(), emptyMap(), false, mapOf(Platform.ADMOB to "app"),
                caches, emptyList(), Pair({ _: Activity -> true }, { _: Activity -> false }))
            // Cell ids are uuid-index, for example A-0, A-1 and A-2, the ids the assertions list.
            // Repeating a priority puts several cells on one page.
            val cells = priorities.mapIndexed { i, priority -> AdCell(priority, Platform.ADMOB, "$uuid-$i") }
            PageLoader(env, Advertisement(uuid, 1, AdType.INTERSTITIAL, cells)).preload(uuid)
        }
    }

    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun budgetEndsTheChain() {
        // The interstitial default (2, 1, 3): two filled pages use up the page count.
        val byPages = Placement("A", listOf(1, 2, 3))
        // A placement's own (3, 1, 3): four ads on two pages use up the ad count.
        val byAds = Placement("B", listOf(1, 1, 2, 2, 3), mapOf("B" to Triple(3, 1, 3)))
        // One minute runs every task the chain posts within it, well short of the ten-minute
        // reload.
        idleFor(Duration.ofMinutes(1))
        assertEquals(listOf("A-0", "A-1"), byPages.loaded)
        assertEquals(listOf("B-0", "B-1", "B-2", "B-3"), byAds.loaded)
    }

    @Test
    fun noFillCountsAsDoneAndWaitsTenMinutes() {
        // NO_FILL_UNITS is a shared collection on AdRequest; adding C-0 makes requests for that
        // unit report no fill.
        AdRequest.NO_FILL_UNITS += "C-0"
        val placement = Placement("C", listOf(1, 2, 3))
        idleFor(Duration.ofMinutes(1))
        // The empty page 0 used up budget like a filled one, and the chain's returns to it asked no more.
        assertEquals(listOf("C-1"), placement.loaded)
        assertEquals(listOf("C-0"), placement.failed)
        // The ten-minute reload finds the cooldown over and asks again.
        idleFor(Duration.ofMinutes(10))
        // Only C-0 is requested again; C-1 already loaded and is not reported a second time.
        assertEquals(listOf("C-0", "C-0"), placement.failed)
    }
}
