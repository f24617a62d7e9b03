/*
 * Opens the main screen's bottom option sheet for one key with connect and detail choices. The
 * sheet has an empty title, and KeyConnectAction handles the pick for that key.
 */
package app.vpn.main

import android.view.View
import com.manager.vp.model.Key
import com.vpn.sharesites.R

class KeyActionClickListener(private val adapter: KeyListAdapter, private val key: Key) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.activity.importBottomOptionalView.setIntOptions(
            "",
            listOf(R.string.connect_vp, R.string.got_key_detail),
            KeyConnectAction(adapter.activity, key)
        )
        adapter.activity.importBottomOptionalView.visibility = View.VISIBLE
    }
}
