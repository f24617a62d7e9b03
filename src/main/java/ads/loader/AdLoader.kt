/*
 * Loader contract per listener type T: load starts loading, isLoaded reports readiness, and show
 * presents the ad on an activity, returning a Boolean.
 */
package ads.loader

import ad.listener.AdListener
import android.app.Activity

/**
 * The loader contract for one listener type T.
 */
interface AdLoader<T : AdListener> {
    fun show(activity: Activity): Boolean
    fun isLoaded(): Boolean

    fun load()

    /**
     * Lets callers decide whether to call load again.
     */
    fun needsReload(): Boolean
}
