/*
 * Forwards a click on a key detail row to the supplied action, passing the row's view and item.
 * The clicked view argument is not used, and the container, root, padding and interval parameters
 * are not kept.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import com.manager.vp.KeyDetailActivity
import com.manager.vp.view.KeyDetailItemView
import com.manager.vp.view.KeyDetailView

internal class ItemClickListener(private val itemView: KeyDetailItemView, private val item: KeyDetailView.KeyItem, container: LinearLayout, root: LinearLayout, padLeft: Int, padTop: Int, padRight: Int, padBottom: Int, interval: Int, val activity: KeyDetailActivity, private val action: (KeyDetailItemView, KeyDetailView.KeyItem) -> Unit) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        action(itemView, item)
    }
}
