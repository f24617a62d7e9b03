/*
 * Puts the activity's current qrBitmap into the qrcode image view, and does nothing once the share
 * screen has been destroyed.
 */
package app.vpn.main

import android.widget.ImageView
import com.manager.vp.ShareDetailActivity
import com.vpn.sharesites.R

class QrCodeImageAction(private val owner: ShareDetailActivity) : () -> Unit {
    override fun invoke() {
        if (!owner.isDestroyed) {
            owner.findViewById<ImageView>(R.id.qrcode)
                .setImageBitmap(owner.qrBitmap)
        }
    }

}
