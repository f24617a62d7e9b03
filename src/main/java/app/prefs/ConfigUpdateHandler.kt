/*
 * Maps a Config's update field to a three-state callback: 1 gives false, 2 gives true, and any
 * other value or a null Config gives null.
 */
package app.prefs

import com.manager.vp.model.Config

class ConfigUpdateHandler(private val callback: (Boolean?) -> Unit) :
    (Config?) -> Unit {

    override fun invoke(value: Config?) {
        if (value != null) {
            when (value.update) {
                1 -> {
                    callback(false)
                }
                2 -> {
                    callback(true)
                }
                else -> {
                    callback(null)
                }
            }
        } else {
            callback(null)
        }
    }

}
