/*
 * Applies a method picked in the detail screen's sheet to the current key's ss settings. Picking
 * the selfDefine entry opens the edit dialog instead and stores nothing.
 */
package app.vpn.main

import android.view.View
import com.manager.vp.KeyDetailActivity
import com.manager.vp.view.KeyDetailItemView
import com.manager.vp.view.KeyDetailView
import java.util.Locale

class SsMethodSelector(val keyDetailActivity: KeyDetailActivity, val keyDetailItemView: KeyDetailItemView, val keyItem: KeyDetailView.KeyItem) : (String) -> Unit {
    override fun invoke(method: String) {
        keyDetailActivity.bottomOptionView.visibility = View.GONE
        if (method == keyDetailActivity.selfDefine) {
            keyDetailActivity.showEditDialog(keyDetailItemView, keyItem)
        } else {
            keyDetailActivity.currentKey?.ss?.method = method

            // The row shows the method lowercased with the default locale, while the stored value
            // keeps its original case.
            keyDetailItemView.setDetails(null, method.lowercase(Locale.getDefault()))
            keyDetailActivity.showRightOk()
        }
    }
}
