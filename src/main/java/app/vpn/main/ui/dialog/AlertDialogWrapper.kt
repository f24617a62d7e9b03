package app.vpn.main.ui.dialog

import android.app.AlertDialog
import android.content.Context

/**
 * The app's dialog type; being a Dialog, it can be kept wherever a Dialog is expected.
 */
class AlertDialogWrapper(context: Context) : AlertDialog(context)
