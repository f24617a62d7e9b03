/*
 * Starts the key server on its default data and launches the app to the main screen. It then
 * prints what the list shows: each key row's type, address and remark, and the empty tip when it
 * is visible. It asserts nothing beyond what launch itself checks, so it passes whenever the
 * launch path reaches the main screen.
 */
package com.manager.vp

import android.view.View
import android.widget.TextView
import com.vpn.sharesites.R
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine (README, Start): the key-server stand-in with its own data, the
 * launcher path to the main screen, then what that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        // The server is up before the application starts and asks it for its config.
        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve()
    }

    @Test
    fun start() {
        val main = AppHarness.launch()
        val list = main.listView
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Rows without a type view, such as ad rows, are skipped.
            val type = row.findViewById<TextView>(R.id.type) ?: continue
            println(type.text.toString() + "  " + row.findViewById<TextView>(R.id.address).text + "  " + row.findViewById<TextView>(R.id.beizhu).text)
        }
        // If emptyTips is not a TextView, the word empty is printed instead of its text.
        if (main.emptyTips.visibility == View.VISIBLE) println((main.emptyTips as? TextView)?.text ?: "empty")
    }
}
