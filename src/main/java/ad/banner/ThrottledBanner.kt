/*
 * Base banner that counts a loaded ad as expired once more than ttlMillis have passed since
 * loadAdStamp.
 */
package ad.banner

import android.os.SystemClock
import ad.listener.AdListener
import kotlin.math.abs

abstract class ThrottledBanner<T : AdListener> : Banner<T> {
    var isLoaded = false
    var loadAdStamp = Long.MIN_VALUE
    var ttlMillis = Long.MIN_VALUE

    /**
     * Before loading, returns the caller's valid flag unchanged.
     */
    fun isExpired(valid: Boolean): Boolean {
        if (isLoaded) {
            val timeSinceLoaded = abs(SystemClock.elapsedRealtime() - loadAdStamp)
            return timeSinceLoaded > ttlMillis
        }
        return valid
    }

}
