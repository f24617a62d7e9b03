/*
 * Tracks the activity lifecycle to know which activity is resumed, and when an activity stops,
 * cancels that activity's pending show and offers waiting interstitials to the activity now in
 * front. It relies on PendingActivityManager's currentActivity being set in onActivityResumed
 * before the previous activity's onActivityStopped, which is the usual order when one activity
 * opens another. A single lazily created instance holds the AdRegistry, which must be assigned
 * before that show path runs.
 */
package ads.loader

import ads.AdRegistry
import android.app.Activity
import android.app.Application
import android.os.Bundle

class PageLoaderLifecycle : Application.ActivityLifecycleCallbacks {

    lateinit var adRegistry: AdRegistry
    private var startedCount = 0
    var resumedActivity: Activity? = null

    var activityFilters: Pair<(Activity) -> Boolean, (Activity) -> Boolean> = ResumeActivityFilter.TRUE_FILTER to ResumeActivityFilter.FALSE_FILTER

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
        // The manager's currentActivity, not resumedActivity, is what onActivityStopped compares
        // against and shows ads into.
        PendingActivityManager.instance.currentActivity = activity
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {
        ++startedCount
    }

    override fun onActivityStopped(activity: Activity) {
        --startedCount
        if (resumedActivity == activity) {
            resumedActivity = null
        }
        val pendingShowManager = PendingShowManager.instance
        pendingShowManager.activityAdvertisements.remove(activity)?.let {
            pendingShowManager.cancelPendingShow(it)
        }
        // Inside this block activityFilters, currentActivity, pendingTargets and commonPending
        // resolve to the manager's members rather than this class's fields, while instance still
        // refers to this class's companion.
        PendingActivityManager.instance.run {
            if (activity == currentActivity) {
                currentActivity = null
                return@run
            }
            // Another activity is in front: try its target pending ad first, then the common ones
            val currentActivity = currentActivity ?: return@run
            // With the manager's default filters (first always true, second always false), this
            // condition always holds.
            if (activityFilters.first(activity) &&
                activityFilters.first(currentActivity) &&
                !activityFilters.second(currentActivity)
            ) {
                if (pendingTargets[currentActivity.javaClass].let {
                        if (it.isNullOrEmpty()) {
                            false
                        } else {
                            // adRegistry is read from the shared lifecycle instance, and as lateinit
                            // it throws if unset when this branch runs.
                            instance.adRegistry.showAd(currentActivity, it)
                        }
                    }) {
                    return@run
                }
                // Iterates over a copy so that shown entries can be removed from commonPending
                // during the loop; entries whose show returns false stay queued in their order.
                commonPending.toList().forEach {
                    if (instance.adRegistry.showAd(currentActivity, it)) {
                        commonPending.remove(it)
                    }
                }
            }
        }
    }

    private class ResumeActivityFilter private constructor(private val index: Int) : (Activity) -> Boolean {
        override fun invoke(p1: Activity): Boolean = index == 0

        companion object {
            val TRUE_FILTER = ResumeActivityFilter(0)
            val FALSE_FILTER = ResumeActivityFilter(1)
        }
    }

    companion object {

        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED, LifecycleInitializer)
    }

    private object LifecycleInitializer : () -> PageLoaderLifecycle {
        override fun invoke(): PageLoaderLifecycle = PageLoaderLifecycle()

    }

}
