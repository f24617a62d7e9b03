/*
 * Checks where each Settings entry leads when the config has passed and carries every value, and
 * that the usage tip opens the tutorial matching a key type. Started activities are read from
 * Robolectric's record of started intents, and dialogs from the latest AlertDialog.
 */
package com.manager.vp

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import app.prefs.Prefs
import com.vpn.sharesites.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve(AppHarness.serverData(ShareData.FULL, ShareData.KEYS))
    }

    @Test
    fun entriesOpenWhatTheyName() {
        val s = ShareData.settings(ShareData.launch())
        // tap asserts the entry is visible, clicks it and returns the intent it started, consuming
        // that record.
        fun tap(id: Int): Intent {
            assertEquals(View.VISIBLE, s.findViewById<View>(id).visibility)
            s.findViewById<View>(id).performClick()
            return shadowOf(s).nextStartedActivity
        }
        assertEquals(AboutGoldActivity::class.java.name, tap(R.id.gold).component?.className)
        // Contact and share each start a chooser; the real intent sits in its EXTRA_INTENT.
        val mail = tap(R.id.contact_us).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:feedback@mail.example", mail.action to mail.dataString)
        // With no store app installed, rating opens the store page over http.
        assertEquals("http://play.google.com/store/apps/details?id=com.vpn.sharesites", tap(R.id.rate_us).dataString)
        assertEquals(ShareData.NOTE, tap(R.id.share_app).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(ShareData.DOWNLOAD, tap(R.id.download_app).dataString)
        s.findViewById<View>(R.id.totual_user).performClick()
        // The usage entry opens a dialog titled how_to_use rather than starting an activity.
        assertEquals(s.getString(R.string.how_to_use), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        s.findViewById<View>(R.id.back).performClick()
        assertTrue(s.isFinishing)
    }

    @Test
    fun rateOpensTheStoreAppWhenInstalled() {
        val s = ShareData.settings(ShareData.launch())
        // With the store app's package installed, rating targets that package with a market URI.
        shadowOf(s.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        s.findViewById<View>(R.id.rate_us).performClick()
        val store = shadowOf(s).nextStartedActivity
        assertEquals("market://details?id=com.vpn.sharesites" to "com.android.vending", store.dataString to store.`package`)
    }

    @Test
    fun usageDialogsOpenTheTypesTutorial() {
        Prefs.putInt("first_show_totual", 0, false) // the tip not seen yet
        val main = ShareData.launch()
        main.findViewById<View>(R.id.user_totual).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // On the main screen the negative button opens the vmess tutorial; in Settings the
        // positive button opens the ss one.
        assertFalse(ShareData.pick(AlertDialog.BUTTON_NEGATIVE).isShowing)
        assertEquals(Uri.parse(ShareData.VMESS_HELP), ShareData.viewed(main))

        val s = ShareData.settings(main)
        s.findViewById<View>(R.id.totual_user).performClick()
        assertFalse(ShareData.pick(AlertDialog.BUTTON_POSITIVE).isShowing)
        assertEquals(Uri.parse(ShareData.SS_HELP), ShareData.viewed(s))

        // Tokyo is a vmess key, so its detail screen's usage button opens the vmess tutorial.
        val detail = ShareData.detail(main, "Tokyo")
        detail.findViewById<View>(R.id.user).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertEquals(Uri.parse(ShareData.VMESS_HELP), ShareData.viewed(detail))

        // A new launch hides the main screen tip once it has been seen.
        assertEquals(View.GONE, AppHarness.launch().findViewById<View>(R.id.user_totual).visibility)
    }
}
