/*
 * Shows a short toast for a string resource by passing the work to ThreadExecutor.runOnMainThread;
 * the one-argument form uses App.context.
 */
package app.prefs

import android.content.Context
import android.widget.Toast
import com.manager.vp.App
import app.prefs.ThreadExecutor

object ToastHelper {

    fun showToast(resId: Int) {
        showToast(App.context, resId)
    }

    fun showToast(context: Context, resId: Int) {
        ThreadExecutor.runOnMainThread {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).apply {
                setText(resId)
                show()
            }
        }
    }

}
