/*
 * Attaches a BannerView to, or detaches it from, an activity's slot list in
 * BannerLoader.activityBanners.
 */
package ad.banner

import android.app.Activity
import app.prefs.LogUtils
import java.util.ArrayList

class RegisterBannerAction(
    val loader: BannerLoader,
    val banner: BannerView,
    val activity: Activity,
    val attach: Boolean,
) : () -> Unit {
    override fun invoke() {
        LogUtils.log("BannerLoader", 1, "register banner view: " + banner + " - " + activity)
        if (attach) {
            // Activities not recorded by onActivityCreated are ignored, so this action adds no
            // slots for untracked activities.
            if (!loader.activityCallbacks.activities.contains(activity)) return
            val banners = loader.activityBanners[activity] ?: ArrayList()
            if (!banners.contains(banner)) {
                // A slot with a cancelled unit id is still added, after cancel() is called on it.
                if (loader.cancelledIds.contains(banner.unitId)) {
                    banner.cancel()
                }
                banners.add(banner)
            }
            loader.activityBanners[activity] = banners
        } else {
            val banners = loader.activityBanners[activity]
            // Detaching can leave an empty list in the map; onActivityDestroyed removes it.
            banners?.remove(banner)
        }
    }

}
