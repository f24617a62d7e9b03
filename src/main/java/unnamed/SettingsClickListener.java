/*
 * Dispatches a click on the settings screen to one of seven actions by its kind: opening the gold
 * screen, sharing, opening the download page, showing the usage dialog, closing the activity,
 * composing feedback mail, or opening the store page. The target must be a SettingsActivity, and
 * kinds outside 0 to 6 throw NullPointerException.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.prefs.ConfigManager;
import app.prefs.RateHelper;
import app.prefs.ShareHelper;
import app.vpn.main.CloseActivityAction;
import com.manager.vp.AboutGoldActivity;
import com.manager.vp.SettingsActivity;
import com.vpn.sharesites.R;

import common.util.UrlHelper;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public SettingsClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // kind selects which settings entry was clicked
    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AboutGoldActivity.Launcher.start((SettingsActivity) this.target);
                break;
            case 1: {
                ShareHelper shareHelper = ShareHelper.INSTANCE;
                Activity activity = (SettingsActivity) this.target;
                String appName = activity.getString(R.string.app_name);
                String shareNote = ConfigManager.INSTANCE.getShareNote();
                // Unlike the gold screen, the note is shared even when empty, and 0 is passed as
                // the event source.
                shareHelper.share(activity, appName, shareNote, 0);
                break;
            }
            case 2:
                // The configured download URL is passed as it is, with no emptiness check.
                UrlHelper.openUrl((SettingsActivity) this.target, ConfigManager.INSTANCE.getDownloadUrl());
                break;
            case 3:
                SettingsActivity.Companion.showUsageDialog((SettingsActivity) this.target);
                break;
            case 4:
                new CloseActivityAction((SettingsActivity) this.target).invoke();
                break;
            case 5: {
                Uri uri = Uri.parse("mailto:feedback@mail.example");
                // SENDTO with a mailto URI limits the chooser to email apps; the subject is fixed.
                Intent intent = new Intent("android.intent.action.SENDTO", uri);
                intent.putExtra("android.intent.extra.SUBJECT", "Feedback");
                Activity activity = (SettingsActivity) this.target;
                String chooserTitle = activity.getString(R.string.please_choose_email_title);
                // Wrapping the intent in a chooser shows a titled picker instead of launching a
                // default app directly.
                activity.startActivity(Intent.createChooser(intent, chooserTitle));
                break;
            }
            case 6:
                RateHelper.INSTANCE.openStorePage((SettingsActivity) this.target);
                break;
            default:
                throw null;
        }
    }
}
