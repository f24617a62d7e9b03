/*
 * Checks that Settings entries tied to config values stay hidden when those values are missing or
 * the config has not passed. Each class serves its own config through AppHarness before its tests,
 * then opens Settings and a key's detail screen through ShareData and checks visibility.
 */
package com.manager.vp

import android.app.AlertDialog
import android.view.View
import com.vpn.sharesites.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A passed config with no share note, download URL or tutorials, and no ads. */
@RunWith(RobolectricTestRunner::class)
class SettingsWithoutValuesTest {
    companion object {
        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve(AppHarness.serverData("""{"passed":true,"openad":false}""", ShareData.KEYS))
    }

    @Test
    fun emptyValuesHideRowsAndOpenNothing() {
        val main = ShareData.launch()
        val s = ShareData.settings(main)
        // Gold, share and download entries are gone when the config turns ads off and gives no
        // share note or download URL.
        for (id in listOf(R.id.gold, R.id.share_app, R.id.download_app)) {
            assertEquals(View.GONE, s.findViewById<View>(id).visibility)
        }
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            s.findViewById<View>(R.id.totual_user).performClick()
            assertFalse(ShareData.pick(button).isShowing)
            assertNull(shadowOf(s).nextStartedActivity)
        }
        assertEquals(View.GONE, ShareData.detail(main, "Osaka").findViewById<View>(R.id.user).visibility)
    }
}

/** Everything set, but the config has not passed. */
@RunWith(RobolectricTestRunner::class)
class SettingsNotPassedTest {
    companion object {
        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve(AppHarness.serverData(ShareData.FULL.replace("\"passed\":true", "\"passed\":false"), ShareData.KEYS))
    }

    @Test
    fun passedOnlyEntriesStayHidden() {
        val main = ShareData.launch()
        assertEquals(View.GONE, main.findViewById<View>(R.id.user_totual).visibility)
        assertTrue(MainActivity.isFirstShow()) // the tip may still show once the config passes
        val s = ShareData.settings(main)
        for (id in listOf(R.id.gold, R.id.download_app, R.id.totual_user)) {
            assertEquals(View.GONE, s.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, ShareData.detail(main, "Osaka").findViewById<View>(R.id.user).visibility)
    }
}
