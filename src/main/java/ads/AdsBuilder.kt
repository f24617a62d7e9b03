/*
 * Collects ad setup values in mutable fields that AdManager and AdRegistry read directly after
 * build. Each setter returns the builder so calls can be chained.
 */
package ads

import android.app.Activity
import android.content.Context
import app.ad.model.Advertisement
import app.ad.model.Platform

class AdsBuilder(val context: Context): AdBuilder {

    val platformIds = LinkedHashMap<Platform, String>()
    val advertisements = mutableListOf<Advertisement>()
    val testDeviceIds = LinkedHashMap<Platform, MutableList<String>>()
    val flaggedIds = mutableListOf<String>()
    val bannerSizes = LinkedHashMap<String, Triple<Int, Int, Int>>()
    val excludedIds = mutableListOf<String>()
    /**
     * By default the first predicate accepts every activity and the second rejects every activity.
     */
    var activityRule: Pair<(Activity) -> Boolean, (Activity) -> Boolean> = Pair({ _: Activity -> true }, { _: Activity -> false })

    override fun setPlatformId(platform: Platform, id: String): AdBuilder
        = apply {
            platformIds[platform] = id
        }
    override fun setAdvertisements(list: List<Advertisement>): AdBuilder
        = apply {
            // Clearing the list first makes each call replace it rather than append to it.
            advertisements.clear()
            advertisements.addAll(list)
        }

    override fun build(): AdManager = AdManager(this)
}
