/*
 * Waits on reward events for one uuid and retries a queued reward show for the activity that asked
 * for it. When an ad closes, it shows again through adRegistry if that activity is resumed. It
 * clears the pending entry in PendingShowManager after a successful show, or when the activity is
 * no longer in front.
 */
package ads.loader

import android.app.Activity
import app.prefs.LogUtils
import ads.AdCellInfo
import ad.listener.RewardListener
import app.ad.model.AdError
import app.ad.model.Advertisement

class PendingRewardShowListener(
    private val manager: PendingShowManager,
    private val activity: Activity,
    private val advertisement: Advertisement,
    private val uuid: String
) : RewardListener {
    override fun onAdLoaded(metadata: AdCellInfo) {
        LogUtils.log("PendingRewardShowListener", 1, "onDismiss: ${metadata.cell.platform}")
    }

    override fun onAdClosed(metadata: AdCellInfo) {
        val resumedActivity = PageLoaderLifecycle.instance.resumedActivity
        LogUtils.log("PendingRewardShowListener", 1, "onLoaded - ${metadata.cell.platform} - $resumedActivity - $activity")
        // A failed showAd leaves the entry in place, so the next close event tries again.
        if (resumedActivity != null && resumedActivity == activity) {
            if (PageLoaderLifecycle.instance.adRegistry.showAd(resumedActivity, uuid)) {
                manager.cancelPendingShow(advertisement)
            }
        } else {
            // Another activity is in front, so the queued show is dropped.
            manager.cancelPendingShow(advertisement)
        }
    }

    override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {}

    override fun onRewardEarned(metadata: AdCellInfo, amount: Int) {}

    override fun onAdCompleted(metadata: AdCellInfo, completed: Boolean, error: AdError) {}
}
