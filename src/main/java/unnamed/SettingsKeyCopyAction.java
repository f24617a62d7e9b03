/*
 * The SettingsActivity counterpart of the main-screen copy action: it closes the activity's
 * current dialog, then opens the SS tutorial for kind 0 or the VMESS tutorial for kind 1,
 * returning Unit in both cases. Any other kind throws NullPointerException.
 */
package unnamed;

import com.manager.vp.SettingsActivity;
import com.manager.vp.model.Key;

import app.prefs.ConfigManager;
import app.vpn.main.ui.dialog.AlertDialogWrapper;

import common.util.UrlHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SettingsKeyCopyAction extends Lambda<Unit> implements Function0<Unit> {
    public final int kind;
    public final Object target;

    public SettingsKeyCopyAction(int kind, Object target) {
        super(0);
        this.kind = kind;
        this.target = target;
    }

    // Dismisses the current dialog and opens the tutorial for the chosen key type, if one is set.
    @Override
    public final Unit invoke() {
        AlertDialogWrapper dialog;
        Unit result;
        String url;
        switch (this.kind) {
            case 0:
                dialog = ((SettingsActivity) this.target).getCurrentDialog();
                // Null when no dialog is showing; the tutorial still opens in that case.
                if (dialog != null) {
                    dialog.dismiss();
                }

                url = ConfigManager.INSTANCE.getTutorialUrl(Key.TYPE.SS);
                // An empty configured URL skips opening, so only the dismiss takes effect.
                if (url.length() > 0) {
                    UrlHelper.openUrl((SettingsActivity) this.target, url);
                }

                result = Unit.INSTANCE;
                break;
            case 1:
                dialog = ((SettingsActivity) this.target).getCurrentDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Identical steps to kind 0, with the VMESS key type.
                url = ConfigManager.INSTANCE.getTutorialUrl(Key.TYPE.VMESS);
                if (url.length() > 0) {
                    UrlHelper.openUrl((SettingsActivity) this.target, url);
                }

                result = Unit.INSTANCE;
                break;
            default:
                throw null;
        }

        return result;
    }
}
