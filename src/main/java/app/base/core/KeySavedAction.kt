/*
 * Callback run after a save; finishes the activity only if it isn't destroyed yet.
 */
package app.base.core

import com.manager.vp.KeyDetailActivity

/**
 * Closes the detail screen once its key has been saved.
 */
class KeySavedAction(private val activity: KeyDetailActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.isDestroyed) {
            activity.finish()
        }
    }
}
