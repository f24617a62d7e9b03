/*
 * Applies a key type picked in the detail screen, where anything but the ss option means VMESS.
 * The sheet is always hidden afterwards.
 */
package app.vpn.main

import android.view.View
import com.manager.vp.KeyDetailActivity
import com.manager.vp.model.Key
import com.vpn.sharesites.R

class KeyTypeSelector(private val activity: KeyDetailActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        val type = if (value == R.string.ss) Key.TYPE.SS else Key.TYPE.VMESS
        // A null current key still differs from the chosen type, so rendering runs even though
        // setType is skipped.
        if (type != activity.currentKey?.type()) {
            activity.currentKey?.setType(type)
            activity.renderItems()
            activity.updateHeaderTitle()
        }
        activity.bottomOptionView.visibility = View.GONE
    }
}
