package ad.listener

import ads.AdCellInfo
import app.ad.model.AdError
import app.ad.model.Platform

/**
 * Receives SDK initialization results for all platforms. It is held in one global list, not per
 * uuid.
 */
interface PlatformListener : AdListener {

    /**
     * Được gọi khi SDK của nền tảng đã khởi tạo thành công.
     */
    fun onPlatformLoaded(platform: Platform, metadata: AdCellInfo)

    /**
     * Được gọi khi SDK của nền tảng KHÔNG khởi tạo được.
     */
    fun onPlatformFailedToLoad(platform: Platform, metadata: AdCellInfo, error: AdError)

}
