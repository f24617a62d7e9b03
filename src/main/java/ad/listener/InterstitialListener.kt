package ad.listener

import ads.AdCellInfo
import app.ad.model.AdError

/**
 * Interstitial callbacks for one placement. The registry keys them by placement uuid and
 * dispatches them for AdType ordinal 1.
 */
interface InterstitialListener : AdListener {
    /**
     * Được gọi khi quảng cáo đã sẵn sàng.
     */
    fun onAdLoaded(metadata: AdCellInfo)

    /**
     * Được gọi khi quảng cáo không tải được.
     */
    fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError)

    /**
     * Được gọi ngay trước khi quảng cáo tràn lên màn hình.
     */
    fun onAdOpened(metadata: AdCellInfo)

    /**
     * Được gọi khi quảng cáo đã đóng.
     */
    fun onAdClosed(metadata: AdCellInfo)

    /**
     * Được gọi khi quảng cáo được bấm.
     */
    fun onAdClicked(metadata: AdCellInfo)
}
