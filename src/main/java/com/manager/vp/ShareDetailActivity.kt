/*
 * Shows a Key's URL as text and as a QR code, with actions to copy it, save the code as an image
 * and share it. onCreate reads the Key from the "key" extra and closes the screen when it is
 * missing or its URL is empty. It then draws the code on a background thread into qrBitmap and
 * posts it to the ImageView on the main thread. saveToPic needs qrBitmap and sets imagePath, and
 * the share action sends the image only once imagePath is set, so the image is shared only after a
 * save. ActionClickListener holds the activity weakly and runs one of the three actions.
 */
package com.manager.vp

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.prefs.LogUtils
import app.prefs.ShareHelper
import app.prefs.ThreadExecutor
import app.prefs.ToastHelper
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.manager.vp.model.Key
import com.manager.vp.model.ShareEvent
import com.vpn.sharesites.R
import common.util.ContextUtils
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.HashMap

class ShareDetailActivity : AppCompatActivity() {

    /**
     * Set early in onCreate; if the extra is missing, onCreate returns before anything reads it.
     */
    lateinit var key: Key
    /**
     * Null until the background drawing finishes, and it stays null if encoding fails.
     */
    var qrBitmap: Bitmap? = null
    /**
     * Empty until saveToPic succeeds; the share action checks it to choose between an image share
     * and a text share.
     */
    var imagePath = ""

    companion object {

        fun getKey(activity: ShareDetailActivity) = activity.key

        /**
         * Writes the QR code as a JPEG into the app's own files, replacing the last one, and keeps
         * a content URI for it, which other apps can read, for the image share. Nothing is saved
         * before the code has been drawn.
         */
        fun saveToPic(activity: ShareDetailActivity) {
            val bitmap = activity.qrBitmap ?: return
            // getExternalFilesDir can return null, in which case cacheDir is used; the fixed name
            // means each save overwrites the last file.
            val file = File(activity.getExternalFilesDir(null) ?: activity.cacheDir, "qrcode.jpg")
            try {
                // use closes the stream even if compress throws; quality 100 is the highest JPEG
                // setting.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                // getUriForFile throws if the file lies outside the provider's configured paths;
                // the catch logs the error and leaves imagePath unchanged.
                activity.imagePath =
                    FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file).toString()
            } catch (e: Exception) {
                LogUtils.log("ShareDetailActivity", 4, e.toString())
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_detail)

        // A missing extra finishes the activity and leaves onCreate, so key stays uninitialised
        // and the rest of setup is skipped.
        key = (intent.getSerializableExtra("key") ?: run {
            finish()
            return
        }) as Key

        if (key.url.isEmpty()) {
            finish()
            return
        }

        // Encoding and the per-pixel loop are kept off the main thread; for a size of 600 px the
        // loop fills 360,000 pixels.
        ThreadExecutor.runInBackground {
            val url = getKey(this).url
            val size = resources.getDimensionPixelSize(R.dimen.qrcode_size)
            val hints = HashMap<EncodeHintType, Any>()
            // UTF-8 encoding, the highest error-correction level (H) and a quiet zone of one
            // module.
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
            hints[EncodeHintType.MARGIN] = 1
            qrBitmap = try {
                val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints)
                val pixels = IntArray(size * size)
                for (y in 0 until size) {
                    for (x in 0 until size) {
                        // Row-major index: with size 600, the module at x = 10, y = 2 goes to
                        // pixels[1210].
                        pixels[y * size + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                    }
                }
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
                bitmap
            } catch (e: WriterException) {
                LogUtils.log("ShareDetailActivity", 4, e.message ?: "")
                null
            }

            // Views may only be touched on the main thread, so the bitmap is applied there.
            ThreadExecutor.runOnMainThread {
                findViewById<ImageView>(R.id.qrcode).setImageBitmap(qrBitmap)
            }
        }

        // This local key shadows the property, so the property is reached through getKey.
        val key = findViewById<TextView>(R.id.key_desc)
        key.text = getKey(this).url

        val copy = findViewById<View>(R.id.copy)
        copy.setOnClickListener(ActionClickListener(ActionClickListener.COPY, this))

        val save = findViewById<View>(R.id.save_to_pic)
        save.setOnClickListener(ActionClickListener(ActionClickListener.SAVE_TO_PIC, this))

        val share = findViewById<View>(R.id.share)
        share.setOnClickListener(ActionClickListener(ActionClickListener.SHARE, this))
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * kind picks COPY, SAVE_TO_PIC or SHARE; the weak reference keeps the listener from holding
     * the activity alive, and a click after the activity is collected does nothing.
     */
    private class ActionClickListener(kind: Int, activity: ShareDetailActivity) :
        View.OnClickListener {

        companion object {
            const val COPY = 0
            const val SAVE_TO_PIC = 1
            const val SHARE = 2
        }

        private val kind: Int
        private val selfReference: WeakReference<ShareDetailActivity>

        init {
            this.kind = kind
            this.selfReference = WeakReference(activity)
        }

        override fun onClick(view: View?) {
            val activity = selfReference.get() ?: return
            when (kind) {
                COPY -> {
                    ContextUtils.copyToClipboard(activity, "VPNMaster", getKey(activity).url)
                    ToastHelper.showToast(R.string.copy_tips)
                }
                SAVE_TO_PIC -> {
                    saveToPic(activity)
                }
                SHARE -> {
                    // Without a saved image, the share falls back to ShareHelper.share with the
                    // key type's name as title, the URL as text and source id 0.
                    if (activity.imagePath.isNotEmpty()) {
                        val title = getKey(activity).type().name
                        val content = getKey(activity).url
                        val path = activity.imagePath
                        // Reset to 0 before sharing; the older-API path below posts this value in
                        // its ShareEvent.
                        ShareHelper.sourceId = 0
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "image/jpeg"
                        intent.putExtra(Intent.EXTRA_TEXT, content)
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
                        // From API 22 on, the chooser takes an IntentSender; request code 100 with
                        // FLAG_UPDATE_CURRENT reuses one PendingIntent across taps.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            // The chosen target is reported to the receiver registered for this action.
                            val callback = Intent()
                            // Same action as the receiver registered in App.onCreate, and limited
                            // to this package.
                            callback.action = "com.svp.sh.intent.txt"
                            callback.setPackage(activity.packageName)
                            val broadcast = PendingIntent.getBroadcast(
                                activity, 100, callback, PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            activity.startActivity(Intent.createChooser(intent, title, broadcast.intentSender))
                        } else {
                            // Older versions offer no chooser callback, so ShareEvent is posted as
                            // soon as the chooser opens, whatever the user then picks.
                            activity.startActivity(Intent.createChooser(intent, title))
                            EventBus.getDefault().post(ShareEvent(ShareHelper.sourceId))
                        }
                    } else {
                        ShareHelper.share(activity, getKey(activity).type().name, getKey(activity).url, 0)
                    }
                }
                else -> throw NullPointerException()
            }
        }

    }
}
