package ad.banner

import android.view.View

/**
 * [BannerQueue] Расписание по которому ротируются баннеры
 * [Banner] Основной класс, должен описывать конкретный [AdCell]
 */

interface BannerView {

    public fun bindTo(view: View, banner: Banner<*>)

    public fun isActive(): Boolean
    public val unitId: String
    /**
     * Checked each time a platform finishes loading, before the view is shown.
     */
    public fun shouldShow(): Boolean
    public fun start()

    /**
     * Called on attach when unitId is in cancelledIds.
     */
    public fun cancel()

    public fun onDestroy()

    public fun onPause()

    public fun onResume()

}
