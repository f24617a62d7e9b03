/*
 * Groups an advertisement's cells by priority and hands out ready banners from the shared
 * BannerPool, lowest priority value first.
 */
package ad.banner

import ads.loader.AdConfig
import app.ad.model.AdCell
import app.ad.model.AdType
import app.ad.model.Advertisement

class BannerQueue(advertisement: Advertisement, val env: AdConfig) {
    val placementId: String = advertisement.uuid
    val adType: AdType = advertisement.type
    val cellGroups: MutableList<List<AdCell>> =
        mutableListOf()

    /**
     * Scans groups in order and cells in insertion order; the first ready banner is removed from
     * the pool and returned, so it is handed out once; null if none is ready.
     */
    fun takeReadyBanner(): Banner<*>? {
        for (cells in cellGroups) {
            for (cell in cells) {
                val pool = BannerPool.pool
                val key = pool.bannerKey(cell)
                var banner = pool.banners[key]
                if (banner != null && banner.isReady()) {
                    pool.banners.remove(key)
                } else {
                    banner = null
                }
                if (banner != null) {
                    return banner
                }
            }
        }
        return null
    }

    init {
        // Example: cells with priorities 2, 1, 2 become groups [2, 2] and [1], sorted to [1] then
        // [2, 2].
        val groupsMap = mutableMapOf<Int, MutableList<AdCell>>()
        for (cell in advertisement.cells) {
            val priority = cell.priority
            var list = groupsMap[priority]
            if (list == null) {
                list = mutableListOf()
                groupsMap[priority] = list
            }
            list.add(cell)
        }
        for (priority in groupsMap.entries) {
            val cells = priority.value
            if (!cells.isEmpty()) {
                cellGroups.add(cells)
            }
        }
        if (cellGroups.size > 1) {
            cellGroups.sortWith(BannerQueue.PriorityComparator())
        }
    }
    class PriorityComparator : Comparator<List<AdCell?>> {
        override fun compare(lhs: List<AdCell?>, rhs: List<AdCell?>): Int {
            // Every group is non-empty and its cells share one priority, so the first cell stands
            // for the group.
            return lhs[0]!!.priority.compareTo(rhs[0]!!.priority)
        }
    }

}
