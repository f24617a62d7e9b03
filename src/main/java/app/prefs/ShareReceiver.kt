package app.prefs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.manager.vp.model.ShareEvent
import org.greenrobot.eventbus.EventBus

class ShareReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The intent's contents are ignored. Each broadcast posts the current ShareHelper.sourceId.
        EventBus.getDefault().post(ShareEvent(ShareHelper.sourceId))
    }
}
