/*
 * Opens this app's store listing and supplies a cached version code. openStorePage checks
 * installed packages for one of two store package names. If one is found, it sends a market URI
 * pinned to the store app and falls back to the web listing when that launch fails. Otherwise it
 * opens the web listing directly, and a failure there is swallowed, so the call never throws for a
 * missing handler. versionCode is computed by VersionCodeProvider on first access and reused
 * afterwards.
 */
package app.prefs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.manager.vp.App

object RateHelper {

  fun openStorePage(activity: Activity) {
    var marketAvailable = false
    // The scan stops at the first matching package name.
    for (packageInfo in activity.packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
      if (packageInfo.packageName == "com.google.market" || packageInfo
              .packageName == "com.android.vending") {
        marketAvailable = true
        break
      }
    }
    if (marketAvailable) {
      val uri = Uri.parse(StringBuilder("market://details?id=")
              .append(activity.packageName).toString())
      val marketIntent = Intent(Intent.ACTION_VIEW, uri)
      // Pinning the package makes startActivity throw ActivityNotFoundException when the store app
      // cannot take the intent, which triggers the web fallback below.
      marketIntent.setPackage("com.android.vending")
      try {
        activity.startActivity(marketIntent) //market activity
      } catch (anfe: ActivityNotFoundException) {
        val url = StringBuilder("http://play.google.com/store/apps/details?id=")
                .append(activity.packageName).toString()
        try {
          val viewIntent = Intent()
          viewIntent.action = Intent.ACTION_VIEW
          viewIntent.data = Uri.parse(url)
          activity.startActivity(viewIntent)
        } catch (exc: Exception) { //No Browser application
        }
      }
    } else { //No Market available try to open generic URL
      val url = StringBuilder("http://play.google.com/store/apps/details?id=")
          .append(activity.packageName).toString()
      try {
        val viewIntent = Intent()
        viewIntent.action = Intent.ACTION_VIEW
        viewIntent.data = Uri.parse(url)
        activity.startActivity(viewIntent)
      } catch (exc: Exception) {
      }
    }
  }

  /**
   * Uses the provider object as the lazy initializer, so the package lookup runs once per process.
   */
  val versionCodeDelegate = lazy(VersionCodeProvider)
  /**
   * 获取版本号
   * @return 数值
   */
  val versionCode: Int get() = versionCodeDelegate.value

  object VersionCodeProvider: () -> Int {
    override fun invoke(): Int {
      // Returned unchanged when the package lookup throws.
      var versionCode = 1
      try {
        val manager = App.context.applicationContext.packageManager
        versionCode = manager
            .getPackageInfo(App.context.packageName, 0).versionCode
      } catch (e: Exception) {
        e.printStackTrace()
      }
      return versionCode
    }
  }
}
