/*
 * Callback pair for the update dialog owned by an UpdateDialogAction: kind 0 sends the user to get
 * the update, and kind 1 closes the dialog. Both read the owner from the target on every call, and
 * any other kind throws NullPointerException.
 */
package unnamed;

import android.app.Dialog;

import app.vpn.main.UpdateDialogAction;
import app.prefs.ConfigManager;
import app.prefs.RateHelper;

import common.util.UrlHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SettingsDialogDismissAction extends Lambda<Unit> implements Function0<Unit> {
    public final int kind;
    public final Object target;

    // kind 0 opens the download page or the store page, kind 1 dismisses the dialog
    @Override
    public final Unit invoke() {
        Unit result;
        switch (this.kind) {
            case 0:
                // The download page is used only when the configuration is passed and a download
                // URL is set; otherwise the store page is the fallback, so a passed configuration
                // with an empty URL still leads to the store.
                if (ConfigManager.INSTANCE.isPassed() && ConfigManager.INSTANCE.getDownloadUrl().length() > 0) {
                    UrlHelper.openUrl(((UpdateDialogAction) this.target).getOwner(), ConfigManager.INSTANCE.getDownloadUrl());
                } else {
                    RateHelper.INSTANCE.openStorePage(((UpdateDialogAction) this.target).getOwner());
                }

                result = Unit.INSTANCE;
                break;
            case 1:
                Dialog dialog = ((UpdateDialogAction) this.target).getOwner().getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }

                result = Unit.INSTANCE;
                break;
            default:
                throw null;
        }

        return result;
    }

    public SettingsDialogDismissAction(int kind, Object target) {
        super(0);
        this.kind = kind;
        this.target = target;
    }
}
