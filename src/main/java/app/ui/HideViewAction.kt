package app.ui

import android.view.View

class HideViewAction(private val holder: ItemHolder) : () -> Unit {
    override fun invoke() {
        // GONE also frees the view's space in the layout.
        holder.parent.view.visibility = View.GONE
    }
}
