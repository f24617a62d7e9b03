/*
 * Sends a broadcast to one fixed package, carrying an integer under "key" and a string under
 * "content". sendContent fixes the action, and sendBroadcast builds and sends the intent.
 */
package app.prefs

import android.content.Context
import android.content.Intent

object BroadcastSender {
    fun sendContent(context: Context, key: Int, content: String) {
        sendBroadcast(context, "com.v2ray.ang.action.activity", key, content)
    }

    /**
     * Any exception while building or sending is printed and swallowed, so callers never see a
     * failure.
     */
    private fun sendBroadcast(context: Context, action: String, key: Int, content: String) {
        try {
            val intent = Intent()
            intent.action = action
            intent.setPackage("com.vpn.sharesites")
            intent.putExtra("key", key)
            intent.putExtra("content", content)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
