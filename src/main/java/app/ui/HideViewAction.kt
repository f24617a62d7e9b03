/*
 * Hides the given view with GONE, removing it from layout.
 */
package app.ui

import android.view.View

class HideViewAction(private val view: View) : () -> Unit {
    override fun invoke() {
        view.visibility = View.GONE
    }
}
