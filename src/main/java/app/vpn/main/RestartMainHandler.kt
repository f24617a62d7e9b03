/*
 * A Handler callback that starts MainActivity and finishes the current activity for any message it
 * receives.
 */
package app.vpn.main

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import com.manager.vp.MainActivity

class RestartMainHandler(private val owner: Activity) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {

        with(owner) {
            val intent = Intent()
            intent.setClass(owner, MainActivity::class.java)
            startActivity(intent)
            owner.finish()
        }
        // Returning true stops the Handler from also running its own handleMessage.
        return true
    }


}
