/*
 * Finishes the settings screen when run, unless the activity is already destroyed.
 */
package app.vpn.main

import com.manager.vp.SettingsActivity

class CloseActivityAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.isDestroyed) {
            activity.finish()
        }
    }
}
