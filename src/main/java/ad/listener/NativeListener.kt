package ad.listener

import ads.AdCellInfo

/**
 * Native ad callbacks. The registry dispatches these for AdType ordinals 3 and 4.
 */
interface NativeListener : AdListener {
    /**
     * Được gọi khi quảng cáo đã sẵn sàng.
     */
    fun onAdLoaded(metadata: AdCellInfo)

    /**
     * Được gọi khi quảng cáo được bấm xong.
     */
    fun onAdClicked(metadata: AdCellInfo)

    /**
     * Được gọi khi quảng cáo đã đóng.
     */
    fun onAdClosed(metadata: AdCellInfo)

}
