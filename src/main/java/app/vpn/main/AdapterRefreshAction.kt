/*
 * Redraws the main list when run, and skips the call once the activity has been destroyed.
 */
package app.vpn.main

import com.manager.vp.MainActivity

class AdapterRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.isDestroyed) {
            activity.adapter.notifyDataSetChanged()
        }
    }
}
