/*
 * Function object that, when invoked, shows the given message as a short toast on the thread that
 * invokes it.
 */
package app.prefs

import android.content.Context
import android.widget.Toast

class ToastTextAction(
    private val context: Context,
    private val message: String
) : () -> Unit {

    override fun invoke() {
        Toast.makeText(context, "", Toast.LENGTH_SHORT).apply {
            setText(message)
            show()
        }
    }

}
