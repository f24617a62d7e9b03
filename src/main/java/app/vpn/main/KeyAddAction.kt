/*
 * Marks a key in the adapter's key map and posts a redraw to the main thread. AdapterRefreshAction
 * skips that redraw once the activity is destroyed.
 */
package app.vpn.main

import app.prefs.ThreadExecutor
import com.manager.vp.MainActivity
import com.manager.vp.model.Key

class KeyAddAction(private val activity: MainActivity, private val key: Key) : () -> Unit {
    override fun invoke() {
        with(activity) {
            adapter.keyMap[key] = 1
            ThreadExecutor.runOnMainThread(AdapterRefreshAction(this))
        }
    }
}
