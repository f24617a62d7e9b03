/*
 * Opens the system share sheet for plain text and records the caller's source id in the shared
 * sourceId field. On API 22 and later the chooser gets an IntentSender from a broadcast
 * PendingIntent with a fixed action. On older versions a ShareEvent carrying sourceId is posted on
 * the default EventBus as soon as the chooser starts.
 */
package app.prefs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.manager.vp.model.ShareEvent
import org.greenrobot.eventbus.EventBus

object ShareHelper {

    /**
     * Global and overwritten by every share call, so it only holds the id of the latest share.
     */
    @JvmField
    var sourceId: Int = -1

    fun share(context: Activity, title: String, content: String, sourceId: Int) {
        this.sourceId = sourceId
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, content)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            activityStart(context, sendIntent, title)
        } else {
            // No chooser callback before API 22, so the share event is posted right away
            context.startActivity(Intent.createChooser(sendIntent, title))
            EventBus.getDefault().post(ShareEvent(ShareHelper.sourceId))
        }
    }

    private fun activityStart(context: Activity, sendIntent: Intent, title: String) {
        context.startActivity(Intent.createChooser(
            sendIntent,
            title,
            createShareReceiver(context).intentSender
        ))
    }

    fun createShareReceiver(context: Context): PendingIntent {
        val intent = Intent()
        intent.action = "com.svp.sh.intent.txt"
        return PendingIntent.getBroadcast(
            context,
            100,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
