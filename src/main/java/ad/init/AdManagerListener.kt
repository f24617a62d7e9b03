/*
 * Receives Google Mobile Ads callbacks: each override calls the base AdListener, and only load
 * failure, with its error code, and successful load also build a LogSection with a fixed message
 * prefix.
 */
package ad.init

import ads.LogSection
import com.google.android.gms.ads.AdListener

class AdManagerListener : AdListener() {
    override fun onAdClicked() {
        super.onAdClicked()
    }

    override fun onAdClosed() {
        super.onAdClosed()
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        LogSection(
            false, "AD_MANAGER_" + "dbtest  onad failed load:  " + errorCode,
            "")
    }

    override fun onAdImpression() {
        super.onAdImpression()
    }

    override fun onAdLeftApplication() {
        super.onAdLeftApplication()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()

        LogSection(
            false, "AD_MANAGER_" + "dbtest  onad failed loaded",
            "")
    }

    override fun onAdOpened() {
        super.onAdOpened()
    }
}
