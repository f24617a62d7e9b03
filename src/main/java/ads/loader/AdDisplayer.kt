/*
 * Contract for preloading an ad by uuid, checking it can show, and showing it on an activity.
 */
package ads.loader

import android.app.Activity

interface AdDisplayer {
    fun show(activity: Activity): Boolean
    fun canShow(uuid: String): Boolean
    fun preload(uuid: String)
}
