/*
 * Keeps the interstitial uuids that are waiting for a place to show: each activity class can hold
 * one target uuid, while commonPending is an ordered list usable by any activity. addPending first
 * calls removePending, so after it returns the uuid sits in exactly one place, and
 * PageLoaderLifecycle reads these collections when an activity stops.
 */
package ads.loader

import ad.listener.AdListenerRegistry
import ad.listener.InterstitialListener
import android.app.Activity

class PendingActivityManager {

    val pendingLoaders = mutableMapOf<String, InterstitialListener>()

    val pendingTargets = mutableMapOf<Class<out Activity>, String>()

    val commonPending = mutableListOf<String>()
    var activityFilters: Pair<(Activity) -> Boolean, (Activity) -> Boolean> =
        PendingActivityFilter.TRUE_FILTER to PendingActivityFilter.FALSE_FILTER

    var currentActivity: Activity? = null


    fun removePending(uuid: String) {
        pendingLoaders.remove(uuid)?.let {
            // A stored listener is handed back to registerInterstitialListener, with false, under
            // the same uuid.
            AdListenerRegistry.listener.registerInterstitialListener(uuid, false, it)
        }
        commonPending.remove(uuid)
        // Drop every target activity still mapped to this uuid
        pendingTargets.entries.toList().forEach {
            if (it.value == uuid) {
                pendingTargets.remove(it.key)
            }
        }
    }

    fun addPending(uuid: String, activity: Activity, isTarget: Boolean) {
        removePending(uuid)
        if (isTarget) {
            // Assigning replaces any uuid already targeted at this activity class.
            pendingTargets[activity.javaClass] = uuid
        } else {
            commonPending.remove(uuid)
            commonPending.add(uuid)
        }
    }


    private class PendingActivityFilter private constructor(private val index: Int) : (Activity) -> Boolean {
        override fun invoke(p1: Activity): Boolean = index == 0

        companion object {
            val TRUE_FILTER = PendingActivityFilter(0)
            val FALSE_FILTER = PendingActivityFilter(1)
        }
    }


    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED, PendingManagerInitializer)
    }

    private object PendingManagerInitializer : () -> PendingActivityManager {
        override fun invoke(): PendingActivityManager = PendingActivityManager()

    }

}
