/*
 * Loads and shows interstitial and reward ads for one Advertisement by walking priority pages of
 * loaders in turn. A pass starts at page 0, calls load on each loader of a page, and posts a
 * 5-second timer whose message is the page index; LoadMessageCallback then decides whether to go
 * on to the next page or stop. An idle state sets a reload message ten minutes ahead. A load event
 * from the registry clears the page timers and starts a fresh pass. When show finds no usable ad,
 * the request is queued with the pending managers and a forced load is scheduled.
 */
package ads.loader

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.prefs.LogUtils
import ads.AdCellInfo
import ad.listener.AdListenerRegistry
import ad.listener.InterstitialListener
import ad.listener.RewardListener
import app.ad.model.AdError
import app.ad.model.AdType
import app.ad.model.Advertisement
import app.ad.model.Platform

class PageLoader(private val env: AdConfig, val advertisment: Advertisement) : AdDisplayer {
    /**
     * True while a pass is in progress; LoadCheckAction starts a new pass only when this is false.
     */
    private var loading = false
    /**
     * When this is true, loadNext still loads the page but posts no timer, so the pass stops at
     * that page.
     */
    private var cancelled = false
    // Message "what" reserved for the delayed reload; page timeouts use the page index.
    internal val resetMessageWhat = Int.MAX_VALUE
    /**
     * Priority pages sorted by ascending level; an index into this list doubles as the handler
     * message for that page's timer.
     */
    internal var pages = mutableListOf<LoaderDrawer>()
    /**
     * Built on the main looper, so every timer and reload message is handled on the main thread.
     */
    private val loaderHandler by lazy {
        Handler(Looper.getMainLooper(), LoadMessageCallback(this))
    }
    /**
     * Load budget as used by LoadMessageCallback: first counts pages, second is the ready count
     * needed to spend a page, and third counts ready loaders.
     */
    internal var cacheCounts = Triple(0, 0, 0)

    /**
     * Any load reported for this uuid restarts the pass from page 0, with the page timers cleared.
     */
    private val interstitialListener = object : InterstitialListener {
        override fun onAdLoaded(metadata: AdCellInfo) {
            log("dismiss: ${metadata.cell.platform}")
            env.runOnMainThread(LoadCheckAction(true))
        }

        override fun onAdOpened(metadata: AdCellInfo) {}
        override fun onAdClosed(metadata: AdCellInfo) {}
        override fun onAdClicked(metadata: AdCellInfo) {}
        override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {}
    }

    private val rewardListener = object : RewardListener {
        override fun onAdLoaded(metadata: AdCellInfo) {
            log("dismiss: ${metadata.cell.platform}")
            env.runOnMainThread(LoadCheckAction(true))
        }

        override fun onAdClosed(metadata: AdCellInfo) {}
        override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {}
        override fun onRewardEarned(metadata: AdCellInfo, amount: Int) {}
        override fun onAdCompleted(metadata: AdCellInfo, completed: Boolean, error: AdError) {}
    }

    init {
        // Builds one page per priority value. Cells whose platform is not in env.allPlatforms are
        // skipped, and so are non-ADMOB platforms and banner or native types, so a page can end up
        // with no loaders.
        advertisment.cells
            .groupBy { it.priority }
            .forEach {
                val loaders = mutableListOf<AdLoaderBase<*>>()
                for (cell in it.value) {
                    val platform = cell.platform
                    if (env.allPlatforms[platform] == null) continue
                    env.testDevices.forEach { entry ->
                        LogUtils.log("PageLoader", 1, "Platform: ${entry.key}")
                        entry.value.forEach { LogUtils.log("PageLoader", 1, "  - $it") }
                    }

                    when (advertisment.type) {
                        AdType.INTERSTITIAL -> {
                            when (platform) {
                                Platform.ADMOB -> loaders.add(InterstitialAdLoader(cell, advertisment.uuid, env))
                                else -> {}
                            }
                        }
                        AdType.REWARD -> {
                            when (platform) {
                                Platform.ADMOB -> loaders.add(AdMobRewardLoader(cell, advertisment.uuid, env))
                                else -> {}
                            }
                        }
                        AdType.BANNER, AdType.NATIVE, AdType.NATIVE_BANNER -> {}
                    }
                }
                pages.add(LoaderDrawer(it.key, loaders))
            }
        // After sorting, show and loadNext try lower levels first.
        if (pages.size > 1) pages.sortWith(PriorityComparator())

        // A per-uuid value from env.caches takes precedence over the defaults for the ad type.
        cacheCounts = env.caches[advertisment.uuid]
            ?: when(advertisment.type) {
                AdType.INTERSTITIAL -> Triple(2, 1, 3)
                AdType.REWARD -> Triple(1, 1, 1)
                AdType.BANNER, AdType.NATIVE, AdType.NATIVE_BANNER -> Triple(1, 1, 1)
            }

        when(advertisment.type) {
            AdType.INTERSTITIAL -> {
                AdListenerRegistry.listener.registerInterstitialListener(advertisment.uuid, true, interstitialListener)
            }
            AdType.REWARD -> {
                AdListenerRegistry.listener.registerRewardListener(advertisment.uuid, true, rewardListener)
            }
            AdType.BANNER, AdType.NATIVE, AdType.NATIVE_BANNER -> {

            }
        }

        log("create with auto preload: ${env.testMode}")
        // In test mode the first pass starts as soon as the loader is created.
        if (env.testMode) {
            scheduleCheck(forceLoad = false)
        }
    }

    override fun preload(uuid: String) {
        log("preload: $uuid")
        // Clearing this lets loadNext post page timers again.
        cancelled = false
        scheduleCheck(forceLoad = true)
    }

    override fun show(activity: Activity): Boolean {
        // Pending entries for this ad are dropped first, so that a pending request that is still
        // needed is set up again below.
        val lifecycle = PageLoaderLifecycle.instance
        when(advertisment.type) {
            AdType.INTERSTITIAL -> {
                val pendActivityManager = PendingActivityManager.instance
                pendActivityManager.removePending(advertisment.uuid)
            }
            AdType.REWARD -> {
                val pendingShowManager = PendingShowManager.instance
                pendingShowManager.cancelPendingShow(advertisment)
            }
            AdType.BANNER, AdType.NATIVE, AdType.NATIVE_BANNER -> {

            }
        }

        val uuid = advertisment.uuid
        // The uuid is not free-showing unless it appears in pendShowFree; in that case the given
        // activity must also be the resumed one.
        val isNonFreeMode = !env.pendShowFree.contains(uuid)
        val resumedActivity = lifecycle.resumedActivity
        val filtersOK = lifecycle.activityFilters.first(activity)
                && (!isNonFreeMode || activity === resumedActivity)
        // The resumed activity must exist, must pass the first filter, and must not match the
        // second filter.
        val blockersOK = filtersOK && resumedActivity != null
                && lifecycle.activityFilters.first(resumedActivity)
                && !lifecycle.activityFilters.second(resumedActivity)
        val canShow = filtersOK && blockersOK
        if (canShow) {
            // Each page offers at most one loaded loader, and the first successful show ends the
            // search.
            for (loaderDrawer in pages) {
                val loadedLoader = loaderDrawer.findLoaded()
                if (loadedLoader != null && loadedLoader.show(activity)) {
                    log("InterstitialLifecycle show success: $activity")
                    return true
                }
            }
        }

        log("InterstitialLifecycle show faile: $activity - $canShow")
        when(advertisment.type) {
            AdType.INTERSTITIAL -> {
                val pendActivityManager = PendingActivityManager.instance
                val uuid = advertisment.uuid
                LogUtils.log("PageLoader", 1, "add pendshow: $uuid - $activity")

                // If adRegistry can show the uuid, the activity is queued; otherwise one listener
                // per uuid waits for a load.
                if (lifecycle.adRegistry.isReady(uuid)) {
                    pendActivityManager.addPending(uuid, activity, isNonFreeMode)
                } else if (pendActivityManager.pendingLoaders[uuid] == null) {
                    // Registered only once per uuid, so repeated failed shows do not stack
                    // listeners.
                    val listener =
                        PendingShowListener(pendActivityManager, isNonFreeMode, uuid, activity)
                    AdListenerRegistry.listener.registerInterstitialListener(uuid, true, listener)
                    pendActivityManager.pendingLoaders.put(
                        uuid,
                        listener
                    )

                }
            }
            AdType.REWARD -> {
                val pendingShowManager = PendingShowManager.instance
                // A reward show is queued only for the resumed activity; any other activity is
                // dropped.
                if (activity !== PageLoaderLifecycle.instance.resumedActivity) {
                    LogUtils.log("PageLoader", 1, "add pendshow: act not same and return: $activity - ${PageLoaderLifecycle.instance.resumedActivity}")
                } else {
                    val uuid = advertisment.uuid
                    LogUtils.log("PageLoader", 1, "add pendshow: $uuid - $activity")
                    // Only the first pending show per uuid is kept; a later activity does not
                    // replace it.
                    if (pendingShowManager.pendingShows[uuid] == null) {
                        pendingShowManager.activityAdvertisements[activity] = advertisment
                        val listener =
                            PendingRewardShowListener(pendingShowManager, activity, advertisment, uuid)
                        AdListenerRegistry.listener.registerRewardListener(uuid, true, listener)
                        pendingShowManager.pendingShows[uuid] = listener
                    }
                }
            }
            AdType.BANNER, AdType.NATIVE, AdType.NATIVE_BANNER -> {

            }
        }

        // A failed show always forces a fresh load pass.
        scheduleCheck(forceLoad = true)
        return false
    }

    /**
     * Answers for this loader's own pages and ignores the uuid argument.
     */
    override fun canShow(uuid: String): Boolean {
        for (loaderDrawer in pages) {
            val loadedLoader = loaderDrawer.findLoaded()
            if (loadedLoader != null) {
                return true
            }
        }
        return false
    }

    private inner class LoadCheckAction(private val reset: Boolean) : () -> Unit {
        override fun invoke() {
            log("checkAvailableAndLoader: $loading - $reset")
            // With reset, the page timers are removed and loading is cleared without a new reload
            // message, so the check below always starts again from page 0.
            if (reset) {
                for (i in 0 until pages.size) {
                    loaderHandler.removeMessages(i)
                }
                resetLoadState(resetNextHandler = false)
            }
            if (!loading) {
                loading = true
                loadNext(0)
            }
        }

    }

    internal fun scheduleCheck(forceLoad: Boolean) {
        env.runOnMainThread(LoadCheckAction(forceLoad))
    }

    /**
     * Ends the current pass. Removing the old reload message first keeps at most one of them
     * queued.
     */
    fun resetLoadState(resetNextHandler: Boolean = true) {
        log("resetLoadStateAndPreload: $resetNextHandler")
        loading = false
        loaderHandler.removeMessages(resetMessageWhat)
        if (resetNextHandler) {
            // The delay is 10 * 60 * 1000 = 600000 ms, so an idle loader retries after ten
            // minutes.
            loaderHandler.sendEmptyMessageDelayed(resetMessageWhat, 10 * 60 * 1000L)
        }
    }

    fun loadNext(index: Int) {
        log("loadNext: $index")
        // An index past the last page, or a negative one, ends the pass and sets the delayed
        // reload.
        if (index < 0 || index >= pages.size) {
            resetLoadState()
        } else {
            val loaders = pages[index]
            loaders.loaders.forEach { it.load() }
            if (!cancelled) {
                // After five seconds LoadMessageCallback receives this index and decides the next
                // step from how many loaders are ready by then.
                loaderHandler.sendEmptyMessageDelayed(index, 5 * 1000L)
            } else {
                log("ad is cancel and not load")
            }

        }
    }

    /**
     * Orders pages by level in ascending order.
     */
    private class PriorityComparator : Comparator<LoaderDrawer> {
        override fun compare(o1: LoaderDrawer, o2: LoaderDrawer): Int {
            return compareValues(o1.level, o2.level)
        }
    }

    internal fun log(msg: String) {
        LogUtils.log("PageLoader", 1, "PageLoader-${advertisment.uuid} - $msg")
    }
}
