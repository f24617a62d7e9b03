/*
 * Walks every cell of a queue and rebuilds its pooled banner: entries that are invalid or still
 * loading are kept, others are released, and ADMOB cells get a new loader that is stored and
 * shown.
 */
package ad.banner

import android.content.Context
import app.ad.model.Platform
import app.prefs.LogUtils

class RefreshBannersAction(
    val queue: BannerQueue,
    val context: Context,
) : () -> Unit {
    override fun invoke() {
        LogUtils.log("BannerLoaderDraw", 1, "refresh: " + queue.placementId)
        for (cells in queue.cellGroups) {
            for (cell in cells) {
                val pool = BannerPool.pool
                val env = queue.env
                val found = pool.banners[pool.bannerKey(cell)]
                if (found != null && !found.isValid()) {
                    continue
                }
                // A banner that is still loading is kept so its pending load is not replaced.
                if (found != null && found.isLoading()) {
                    continue
                }
                if (found != null) {
                    found.release()
                }
                // Only ADMOB creates a new entry, using that platform's configured test devices or
                // an empty list.
                when (cell.platform) {
                    Platform.ADMOB -> {
                        pool.banners[pool.bannerKey(cell)] =
                            AdmobNativeLoader(
                                context,
                                cell,
                                env.testDevices[cell.platform] ?: mutableListOf()
                            )
                    }
                    else -> {}
                }
                // Reads back from the pool, so show() runs on whatever entry the key now holds.
                val banner = pool.banners[pool.bannerKey(cell)]
                banner?.show()
            }
        }
    }

}
