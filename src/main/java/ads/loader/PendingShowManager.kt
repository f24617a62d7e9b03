/*
 * Process-wide pending-show state. The instance is created once, under a lock, on first access.
 * Both maps are public and callers change them directly. cancelPendingShow drops the entry for an
 * advertisement's uuid and passes the dropped listener to the registry.
 */
package ads.loader

import android.app.Activity
import app.prefs.LogUtils
import ad.listener.AdListenerRegistry
import ad.listener.RewardListener
import app.ad.model.Advertisement

/**
 * One process-wide holder of pending reward shows (one listener per uuid) and of the advertisement
 * waiting on each activity.
 */
class PendingShowManager private constructor() {
    /**
     * Keyed by advertisement uuid; the maps themselves have no locking.
     */
    val pendingShows = mutableMapOf<String, RewardListener>()
    val activityAdvertisements = mutableMapOf<Activity, Advertisement>()

    fun cancelPendingShow(advertisment: Advertisement) {
        val uuid = advertisment.uuid
        LogUtils.log("PendingShowManager", 1, "remove pendshow: $uuid - ${pendingShows.containsKey(uuid)}")
        // No-op when nothing is pending; otherwise the listener is also unregistered (false).
        val remove = pendingShows.remove(uuid)
        if (remove != null) {
            AdListenerRegistry.listener.registerRewardListener(uuid, false, remove)
        }
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PendingShowManager()
        }
    }
}
