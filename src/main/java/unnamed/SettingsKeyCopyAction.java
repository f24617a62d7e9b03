package unnamed;

import com.manager.vp.SettingsActivity;
import com.manager.vp.model.Key;

import app.prefs.ConfigManager;
import app.vpn.main.ui.dialog.AlertDialogWrapper;

import j.w.v;

import k.l_2;

/**
 * target must be a SettingsActivity; kind 0 uses the SS tutorial and kind 1 the VMESS tutorial.
 */
public final class SettingsKeyCopyAction extends k.r.c.i implements k.r.b.a<l_2> {
    public final int kind;
    public final Object target;

    public SettingsKeyCopyAction(int kind, Object target) {
        super(0);
        this.kind = kind;
        this.target = target;
    }

    // Dismisses the current dialog and opens the tutorial for the chosen key type, if one is set.
    @Override
    public final l_2 invoke() {
        AlertDialogWrapper dialog;
        l_2 result;
        String url;
        switch (this.kind) {
            case 0:
                // The dialog is dismissed even when no tutorial URL is configured.
                dialog = ((SettingsActivity) this.target).currentDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }

                url = ConfigManager.instance.getTutorialUrl(Key.TYPE.SS);
                // An empty tutorial URL opens nothing.
                if (url.length() > 0) {
                    v.a((SettingsActivity) this.target, url);
                }

                result = l_2.a;
                break;
            case 1:
                dialog = ((SettingsActivity) this.target).currentDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }

                url = ConfigManager.instance.getTutorialUrl(Key.TYPE.VMESS);
                if (url.length() > 0) {
                    v.a((SettingsActivity) this.target, url);
                }

                result = l_2.a;
                break;
            default:
                // Any kind other than 0 or 1 throws a NullPointerException.
                throw null;
        }

        return result;
    }
}
