package ad.listener

import app.ad.model.AdType
import app.ad.model.Platform

/**
 * Global listener list, notified through NotifyAdAreaListenersAction rather than per uuid.
 */
interface AdTypeListener : AdListener {
    /**
     * Được gọi khi một trong các loại quảng cáo có cell đã sẵn sàng.
     */
    fun onAdTypeReady(platform: Platform, type: AdType)
}
