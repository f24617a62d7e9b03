package unnamed;

import android.app.Dialog;

import app.vpn.main.UpdateDialogAction;
import app.prefs.ConfigManager;
import app.prefs.RateHelper;

import j.w.v;

import k.l_2;

/**
 * target must be an UpdateDialogAction; the activity is reached through its owner.
 */
public final class SettingsDialogDismissAction extends k.r.c.i implements k.r.b.a<l_2> {
    public final int kind;
    public final Object target;

    // kind 0 opens the download page or the store page, kind 1 dismisses the dialog
    @Override
    public final l_2 invoke() {
        l_2 result;
        boolean hasDownloadUrl;
        switch (this.kind) {
            case 0:
                hasDownloadUrl = false;
                // The download URL is used only when the config has passed and the URL is
                // non-empty; otherwise the store page opens.
                if (ConfigManager.instance.isPassed()) {
                    CharSequence downloadUrl = ConfigManager.instance.getDownloadUrl();
                    if (downloadUrl.length() > 0) {
                        hasDownloadUrl = true;
                    } else {
                        hasDownloadUrl = false;
                    }
                }

                if (hasDownloadUrl) {
                    v.a(((UpdateDialogAction) this.target).owner.this$0.activity, ConfigManager.instance.getDownloadUrl());
                } else {
                    RateHelper.INSTANCE.openStorePage(((UpdateDialogAction) this.target).owner.this$0.activity);
                }

                result = l_2.a;
                break;
            case 1:
                Dialog dialog = ((UpdateDialogAction) this.target).owner.this$0.activity.dialog;
                // The dialog may be null, in which case nothing is dismissed.
                if (dialog != null) {
                    dialog.dismiss();
                }

                result = l_2.a;
                break;
            default:
                // Any kind other than 0 or 1 throws a NullPointerException.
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
