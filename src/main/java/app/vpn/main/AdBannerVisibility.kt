/*
 * Forwards a visibility value, such as View.GONE, to the ad banner container found in the given
 * key view holder.
 */
package app.vpn.main

import android.view.View
import app.ui.keys.KeyViewHolder
import com.vpn.sharesites.R

class AdBannerVisibility(private val holder: KeyViewHolder) : (Int) -> Unit {
    override fun invoke(visibility: Int) {
        holder.findView<View>(R.id.ad_banner_container).visibility = visibility
    }
}
