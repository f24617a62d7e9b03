/*
 * Builds the app's AlertDialogWrapper dialogs and returns them without showing them. One overload
 * makes a message dialog with a positive button and an optional negative button. The other builds
 * an input dialog around an EditText. Button clicks run the given lambdas.
 */
package app.vpn.main.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText

object DialogFactory {

    /**
     * A two-button text dialog. A null negativeAction leaves the dialog without a negative button.
     */
    @JvmStatic
    fun create(
        activity: Activity, title: String, content: String, positiveResId: Int, negativeResId: Int,
        positiveAction: () -> Unit, negativeAction: (() -> Unit)?
    ): AlertDialogWrapper {
        val dialog = AlertDialogWrapper(activity)
        dialog.setTitle(title)
        dialog.setMessage(content)
        // The label resource is resolved through the activity; the click listener ignores which
        // dialog and button fired it.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(positiveResId)) { _, _ -> positiveAction() }
        if (negativeAction != null) {
            // negativeResId is not read when negativeAction is null.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(negativeResId)) { _, _ -> negativeAction() }
        }
        return dialog
    }

    /**
     * An input dialog prefilled with content; confirm receives the text as it stands.
     */
    @JvmStatic
    fun create(
        context: Context, title: String, content: String, hint: String, positiveRes: Int, negativeRes: Int,
        onConfirm: (Dialog, String) -> Unit, onCancel: (Dialog) -> Unit
    ): AlertDialogWrapper {
        val dialog = AlertDialogWrapper(context)
        val input = EditText(context)
        input.setText(content)
        input.hint = hint
        dialog.setTitle(title)
        dialog.setView(input)
        // Both lambdas receive the dialog being built; onConfirm also gets the EditText's text as
        // read at click time.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(positiveRes)) { _, _ -> onConfirm(dialog, input.text.toString()) }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(negativeRes)) { _, _ -> onCancel(dialog) }
        return dialog
    }
}
