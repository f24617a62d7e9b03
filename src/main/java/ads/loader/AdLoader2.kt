package ads.loader

import ad.listener.AdListener2
import android.app.Activity

/**
 * The loader contract for one listener type T.
 */
interface AdLoader2<T : AdListener2> {
    fun show(activity: Activity): Boolean
    fun isLoaded(): Boolean

    fun load()

    /**
     * Lets callers decide whether to call load again.
     */
    fun needsReload(): Boolean
}
