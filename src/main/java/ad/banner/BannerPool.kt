/*
 * Process-wide store of loaded banners, keyed by platform value and cell id, shared by queues and
 * refresh actions.
 */
package ad.banner

import app.ad.model.AdCell

class BannerPool private constructor() {
    val banners: MutableMap<String, Banner<*>> =
        mutableMapOf()

    fun bannerKey(cell: AdCell): String {
        return cell.platform.value + "-" + cell.id
    }

    companion object {
        val pool: BannerPool by lazy {
            BannerPool()
        }
    }

}
