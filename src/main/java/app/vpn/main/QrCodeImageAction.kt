package app.vpn.main

import android.widget.ImageView
import com.vpn.sharesites.R

class QrCodeImageAction(private val owner: QrCodeHolder) : () -> Unit {
    override fun invoke() {
        if (!owner.isDestroyed) {
            owner.findViewById<ImageView>(R.id.qrcode)
                .setImageBitmap(owner.qrBitmap)
        }
    }

}
