/*
 * Decides, when an ad opens, whether a pending show for the named ad can run now or must wait. It
 * reads the resumed activity from PageLoaderLifecycle. It then does one of three things: keeps the
 * entry pending, shows the ad through the lifecycle's ad registry, or moves the name into the
 * shared PendingActivityManager's target map or common list.
 */
package ads.loader

import ad.listener.InterstitialListener
import android.app.Activity
import ads.AdCellInfo
import app.ad.model.AdError

class PendingShowListener(
    val pendingState: PendingActivityManager,
    val onlyTarget: Boolean,
    val adName: String,
    val activity: Activity
) : InterstitialListener {
    override fun onAdLoaded(metadata: AdCellInfo) {
        "onDismiss: ${metadata.cell.platform}"
    }

    override fun onAdClosed(metadata: AdCellInfo) {
        "onShow: ${metadata.cell.platform}"
    }


    override fun onAdOpened(metadata: AdCellInfo) {
        val resumedActivity =
            PageLoaderLifecycle.instance.resumedActivity
        "onLoaded - ${metadata.cell.platform} - $resumedActivity - onlytarget:$onlyTarget"
        // With no resumed activity the ad cannot show yet, so it is queued with its activity and
        // onlyTarget flag.
        if (resumedActivity == null) {
            pendingState.addPending(adName, activity, onlyTarget)
        } else {
            "show pend: $adName - $resumedActivity"
            // onlyTarget limits the show to the exact activity instance given to this listener.
            if (onlyTarget) {
                if (activity == resumedActivity) {
                    if (
                        PageLoaderLifecycle.instance.adRegistry
                            .showAd(resumedActivity, adName)
                    ) {
                        "show pend success:  $adName - $resumedActivity"
                        // The entry is removed only when showAd succeeds. On false it stays
                        // pending.
                        pendingState.removePending(adName)
                    }
                } else {
                    // A different activity is resumed, so the general pending entry is dropped and
                    // the name is stored under the target activity's class.
                    pendingState.removePending(adName)
                    "add target pending: $adName - $activity"
                    pendingState.pendingTargets.put(activity::class.java, adName)
                }
            } else {
                // Shows only when the resumed activity passes the first filter and fails the
                // second; e.g. true and false shows now, while any other pair defers.
                if (
                    pendingState.activityFilters.first(resumedActivity) &&
                    pendingState.activityFilters.second(resumedActivity).not()
                ) {
                    if (
                        PageLoaderLifecycle.instance.adRegistry
                            .showAd(resumedActivity, adName)
                    ) {
                        "show pend success:  $adName - $resumedActivity"
                        // As in the target branch, the entry is cleared only when showAd succeeds.
                        pendingState.removePending(adName)
                    }
                } else {
                    pendingState.removePending(adName)
                    "add common pending: $adName"
                    // Removing first keeps this path from adding adName a second time.
                    pendingState.commonPending.remove(adName)
                    pendingState.commonPending.add(adName)
                }
            }
        }
    }

    override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {

    }

    override fun onAdClicked(metadata: AdCellInfo) {
    }
}
