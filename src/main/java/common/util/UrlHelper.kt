/*
 * Hands a url to the system as a view intent; with no matching app, startActivity throws
 * ActivityNotFoundException.
 */
package common.util

import android.app.Activity
import android.content.Intent
import android.net.Uri

object UrlHelper {
    /**
     * Opens the url with whatever app handles ACTION_VIEW, usually the browser.
     */
    @JvmStatic
    fun openUrl(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
