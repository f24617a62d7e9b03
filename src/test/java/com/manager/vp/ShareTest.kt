/*
 * Tests the key share screen: its link text and QR code, copying, saving the code as a JPEG, and
 * sending text or the picture through a chooser. ShareData holds the server config and key list
 * that these and the settings tests serve. It also has helpers that walk from launch to a key's
 * detail, share or Settings screen. Each helper returns the next activity through
 * AppHarness.start, so calls follow the path launch, detail, then share.
 */
package com.manager.vp

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import app.prefs.ConfigManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.vpn.sharesites.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Server data and user paths shared by the share and settings tests. */
internal object ShareData {
    /**
     * The Osaka key's link; tests expect it verbatim in the text, the QR code, the clipboard and
     * the sent intent.
     */
    const val SS_URL = "ss://YWVzLTI1Ni1nY206cHc=@127.0.0.3:8388#Osaka"
    const val NOTE = "Try ShareSites"
    const val DOWNLOAD = "https://dl.test/app.apk"
    const val SS_HELP = "https://help.test/ss"
    const val VMESS_HELP = "https://help.test/vmess"
    /**
     * Full passed config with a share note, a download URL and one tutorial per key type; the
     * not-passed test reuses it by flipping the passed flag.
     */
    const val FULL = """{"passed":true,"share_note":"$NOTE","download_url":"$DOWNLOAD","tutorials":[
        {"key_type":"ss","url":"$SS_HELP"},{"key_type":"vmess","url":"$VMESS_HELP"}]}"""
    private const val VMESS_URL = "vmess://eyJ2IjoiMiIsInBzIjoiVG9reW8iLCJhZGQiOiIxMjcuMC4wLjIiLCJwb3J0IjoiMTAwODYiLCJpZCI6ImI4MzEzODFkLTYzMjQtNGQ1My1hZDRmLThjZGE0OGIzMDgxMSIsImFpZCI6IjAiLCJuZXQiOiJ0Y3AiLCJ0eXBlIjoibm9uZSIsImhvc3QiOiIiLCJwYXRoIjoiIiwidGxzIjoiIn0="
    /**
     * Three keys: Osaka is ss with a link, Tokyo is vmess, and Blank has an empty url, which makes
     * its share screen close at once.
     */
    const val KEYS = """{"code":0,"msg":"","key_list":[
        {"name":"Osaka","remark":"Osaka","url":"$SS_URL","key_type":"ss",
         "ss":{"add":"127.0.0.3","port":"8388","method":"aes-256-gcm","password":"pw"}},
        {"name":"Tokyo","remark":"Tokyo","url":"$VMESS_URL","key_type":"vmess",
         "vmess":{"v":"2","add":"127.0.0.2","port":"10086","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"tcp"}},
        {"name":"Blank","remark":"Blank","url":"","key_type":"ss","ss":{"add":"127.0.0.4","port":"8388"}}]}"""

    /** The app's start, once its own config fetch is in. */
    fun launch(): MainActivity {
        // Waits for the app's own config fetch so config-dependent entries are settled before the
        // main screen starts.
        AppHarness.waitFor { ConfigManager.currentConfig != null }
        return AppHarness.launch()
    }

    /** Taps the key's row in the list, then "Key details". */
    fun detail(main: MainActivity, remark: String): KeyDetailActivity {
        val list = main.listView
        // Laying out a tall list binds every row, so the wanted one can be found among the
        // children.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 10000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Matches the remark as a substring since the row text carries a label before it.
        rows.first { it.findViewById<TextView>(R.id.beizhu)?.text?.contains(remark) == true }.performClick()
        val options = main.importBottomOptionalView.findViewById<android.view.ViewGroup>(R.id.key_optional_container)
        (0 until options.childCount).map { options.getChildAt(it) }
            .first { (it as TextView).text == main.getString(R.string.got_key_detail) }.performClick()
        return AppHarness.start(main)
    }

    /**
     * Opens the key's detail screen, then its share button, and returns the share activity started
     * from there.
     */
    fun share(main: MainActivity, remark: String): ShareDetailActivity {
        val detail = detail(main, remark)
        detail.findViewById<View>(R.id.share).performClick()
        return AppHarness.start(detail)
    }

    /** Opens Settings from the main screen's settings button. */
    fun settings(main: MainActivity): SettingsActivity {
        main.findViewById<View>(R.id.settings).performClick()
        return AppHarness.start(main)
    }

    /** Presses one button of the usage dialog and returns the dialog. */
    fun pick(button: Int): AlertDialog {
        // Asserts the dialog is open before pressing, then idles the main looper so the button's
        // handler has run.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    /**
     * The data of the next started activity if it is an ACTION_VIEW intent, else null; each call
     * consumes one recorded start.
     */
    fun viewed(from: android.app.Activity): Uri? = shadowOf(from).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data
}

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    companion object {
        @BeforeClass @JvmStatic
        fun serve() = AppHarness.serve(AppHarness.serverData(ShareData.FULL, ShareData.KEYS))
    }

    // Each test stands for a fresh process, with a data folder of its own: FileProvider's cache
    // would keep the first test's roots.
    @Before
    fun freshProcess() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Copies the bitmap's pixels and decodes them with ZXing's QR reader, which throws if no code
     * is found.
     */
    private fun decode(b: Bitmap): String {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
    }

    /**
     * The QR code is drawn asynchronously; waits until the image view has a drawable.
     */
    private fun drawn(share: ShareDetailActivity): ShareDetailActivity {
        AppHarness.waitFor { share.findViewById<ImageView>(R.id.qrcode).drawable != null }
        return share
    }

    @Test
    fun detailShowsLinkAndQrCode() {
        val main = ShareData.launch()
        val share = drawn(ShareData.share(main, "Osaka"))
        assertEquals(ShareData.SS_URL, share.findViewById<TextView>(R.id.key_desc).text.toString())
        val qr = share.findViewById<ImageView>(R.id.qrcode).drawable as BitmapDrawable
        assertEquals(ShareData.SS_URL, decode(qr.bitmap))
        // Blank has an empty url, so its share screen finishes right away.
        assertTrue(ShareData.share(main, "Blank").isFinishing)
    }

    @Test
    fun copyPutsLinkOnClipboard() {
        val share = ShareData.share(ShareData.launch(), "Osaka")
        share.findViewById<View>(R.id.copy).performClick()
        // Waits for the copy toast, which follows the clipboard write.
        AppHarness.waitFor { ShadowToast.getTextOfLatestToast() != null }
        val clip = (share.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(ShareData.SS_URL, clip.getItemAt(0).text.toString())
        assertEquals(share.getString(R.string.copy_tips), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveToPictureKeepsTheFile() {
        val share = drawn(ShareData.share(ShareData.launch(), "Osaka"))
        // Nothing is saved yet, so imagePath is empty.
        assertEquals("", share.imagePath)
        share.findViewById<View>(R.id.save_to_pic).performClick()
        // Saving writes qrcode.jpg into the app's external files folder.
        val file = File(share.getExternalFilesDir(null), "qrcode.jpg")
        assertTrue(file.isFile && file.length() > 0)
    }

    // The shared picture is a content URI that another app can open.
    @Test
    fun sharedPictureUriReadsBackTheJpeg() {
        val share = drawn(ShareData.share(ShareData.launch(), "Osaka"))
        share.findViewById<View>(R.id.save_to_pic).performClick()
        share.findViewById<View>(R.id.share).performClick()
        // The chooser wraps the send intent, whose stream must be a content URI rather than a file
        // path.
        val send = shadowOf(share).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        val read = share.contentResolver.openInputStream(stream)!!.use { it.readBytes() }
        // The bytes read through the content URI equal the saved file.
        assertArrayEquals(File(share.getExternalFilesDir(null), "qrcode.jpg").readBytes(), read)
    }

    @Test
    fun shareSendsTextOrPicture() {
        val share = drawn(ShareData.share(ShareData.launch(), "Osaka"))
        share.findViewById<View>(R.id.share).performClick()
        var send = shadowOf(share).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Before saving, share sends the link as plain text.
        assertEquals("text/plain", send.type)
        assertEquals(ShareData.SS_URL, send.getStringExtra(Intent.EXTRA_TEXT))

        share.findViewById<View>(R.id.save_to_pic).performClick()
        share.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(share).nextStartedActivity
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
        // After saving, share sends a JPEG, still with the link as text and with imagePath as the
        // stream.
        assertEquals("image/jpeg", send.type)
        assertEquals(ShareData.SS_URL, send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Uri.parse(share.imagePath), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The chooser carries exactly one IntentSender extra, a callback whose intent action is
        // checked next.
        val callback = chooser.extras!!.keySet().map { chooser.extras!!.get(it) }.filterIsInstance<RoboIntentSender>().single()
        assertEquals("com.svp.sh.intent.txt", shadowOf(callback.pendingIntent).savedIntent.action)
    }
}
