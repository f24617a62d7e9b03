/*
 * Records a sign-in. It credits the sign reward, stores the sign time in Prefs, and posts a
 * GoldOwnerEvent carrying the amount and the SIGN reward type.
 */
package app.vpn.main

import android.view.View
import app.prefs.Prefs
import app.prefs.TaskManager
import com.manager.vp.model.GoldOwnerEvent
import org.greenrobot.eventbus.EventBus

class SignClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        TaskManager.addReward(TaskManager.signReward)
        // This is wall-clock milliseconds, saved under signTimeKey.
        val now = System.currentTimeMillis()
        Prefs.putLong(TaskManager.signTimeKey, now, false)
        EventBus.getDefault().post(
            GoldOwnerEvent(
                TaskManager.signReward,
                TaskManager.RewardType.SIGN.value
            )
        )
    }

    companion object {
        @JvmField
        val INSTANCE = SignClickListener()
    }
}
