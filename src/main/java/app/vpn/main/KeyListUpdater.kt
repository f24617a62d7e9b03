/*
 * Applies a finished key load to the main screen. It hides the loading view, fills the adapter,
 * ends the pull-to-refresh, clears the loading flag, toggles the empty tips and toasts any
 * message.
 */
package app.vpn.main

import android.view.View
import app.prefs.ThreadExecutor
import app.prefs.ToastTextAction
import com.manager.vp.App
import com.manager.vp.MainActivity
import com.manager.vp.model.Key

class KeyListUpdater(private val owner: MainActivity, private val keys: List<Key>?, private val message: String) : Runnable {
    override fun run() {
        owner.loadingView.visibility = View.GONE
        // With null or no keys the current items are kept rather than cleared, so an empty result
        // leaves the previous list on screen.
        if (keys == null || keys.isEmpty()) {
            val adapter = owner.adapter
            val list = ArrayList<Key>()
            val size = adapter.items.size
            if (adapter.items.addAll(list)) {
                adapter.notifyItemRangeInserted(size, list.size)
            }
            for (key in list) {
                adapter.keyMap[key] = 1
            }
        } else {
            owner.adapter.updateData(keys)
        }
        // A null list is reported as zero loaded items.
        owner.listView.refreshComplete(keys?.size ?: 0)
        owner.isLoading = false
        if (owner.adapter.items.isEmpty()) {
            owner.emptyTips.visibility = View.VISIBLE
        } else {
            owner.emptyTips.visibility = View.GONE
        }
        if (message.isNotEmpty()) {
            ThreadExecutor.runOnMainThread(ToastTextAction(App.context, message))
        }
    }


}
