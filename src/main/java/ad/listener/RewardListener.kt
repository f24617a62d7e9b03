package ad.listener

import ads.AdCellInfo
import app.ad.model.AdError

/**
 * Rewarded ad callbacks, keyed by placement uuid and dispatched for AdType ordinal 2.
 */
interface RewardListener : AdListener {
    /**
     * Được gọi khi quảng cáo đã sẵn sàng.
     */
    fun onAdLoaded(metadata: AdCellInfo)

    /**
     * Được gọi khi quảng cáo không tải được.
     */
    fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError)

    /**
     * Được gọi khi quảng cáo kết thúc.
     */
    fun onAdCompleted(metadata: AdCellInfo, completed: Boolean, error: AdError)

    /**
     * Được gọi khi người dùng đủ điều kiện để nhận phần thưởng của cell.
     */
    fun onRewardEarned(metadata: AdCellInfo, amount: Int)

    /**
     * Được gọi khi user đóng quảng cáo.
     */
    fun onAdClosed(metadata: AdCellInfo)
}
