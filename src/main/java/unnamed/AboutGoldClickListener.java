/*
 * Routes a click on the gold-reward screen to one of four actions picked by the kind given at
 * construction: sharing the configured note, opening the store and crediting the rate reward,
 * showing a reward ad, or opening an input dialog backed by InviteCodeChecker. Every branch casts
 * the target to AboutGoldActivity, so it must be that activity, and a kind outside 0 to 3 throws
 * NullPointerException on click.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import ads.AdManager;
import ad.init.AdInitializer;
import app.vpn.main.InviteCodeChecker;
import app.prefs.ConfigManager;
import app.prefs.DialogStringCallback;
import app.prefs.DismissDialogAction;
import app.prefs.Prefs;
import app.prefs.RateHelper;
import app.prefs.ShareHelper;
import app.prefs.TaskManager;
import app.prefs.ToastHelper;
import app.vpn.main.ui.dialog.DialogFactory;
import com.manager.vp.AboutGoldActivity;
import com.manager.vp.model.GoldOwnerEvent;
import com.vpn.sharesites.R;

import org.greenrobot.eventbus.EventBus;

public final class AboutGoldClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and read only in onClick, so a bad value fails at click time, not
     * here.
     */
    public final int kind;
    /**
     * Held as Object and cast inside each branch, so a target of the wrong type fails with
     * ClassCastException only when clicked.
     */
    public final Object target;

    public AboutGoldClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // kind: 0 share, 1 rate, 2 reward ad, 3 invite code dialog
    @Override
    public final void onClick(View view) {
        // The labelled block lets the reward-ad branch leave early with break click when the
        // activity refuses the click.
        click: {
            int kind = this.kind;
            if (kind == 0) {
                // An empty configured share note skips sharing entirely, so no share sheet opens
                // with blank text.
                if (ConfigManager.INSTANCE.getShareNote().length() > 0) {
                    ShareHelper shareHelper = ShareHelper.INSTANCE;
                    Activity activity = (AboutGoldActivity) this.target;
                    String appName = activity.getString(R.string.app_name);
                    String shareText = ConfigManager.INSTANCE.getShareNote();
                    // Passes the activity's own share event source, where the settings screen
                    // passes 0.
                    shareHelper.share(activity, appName, shareText, ((AboutGoldActivity) this.target).getShareEventSource());
                }
            } else if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        // Reached only for kinds outside 0 to 3; throw null raises
                        // NullPointerException.
                        throw null;
                    }

                    Context context = (AboutGoldActivity) this.target;
                    InviteCodeChecker checker = InviteCodeChecker.INSTANCE;
                    // The dialog starts with an empty value, hands its result to a
                    // DialogStringCallback wrapping the checker, and uses the shared dismiss
                    // action for the negative button.
                    DialogFactory.create(
                        context,
                        context.getString(R.string.invited_code),
                        "",
                        context.getString(R.string.please_input_invited_code),
                        R.string.positive,
                        R.string.negative,
                        new DialogStringCallback(checker),
                        DismissDialogAction.INSTANCE
                    ).show();
                } else {
                    // When the activity's launcher refuses this click, no ad is looked up and no
                    // toast is shown.
                    if (!AboutGoldActivity.Launcher.isClickAllowed((AboutGoldActivity) this.target)) {
                        break click;
                    }

                    AdManager adArea = AdInitializer.adArea;
                    String uuid = AdInitializer.AdPlacement.REWARD.getLabel();
                    // A placement that is not ready only produces a toast; showAd below is still
                    // called either way.
                    if (!adArea.getRegistry().isReady(uuid)) {
                        ToastHelper.INSTANCE.showToast(R.string.reward_ad_coming_tips);
                    }
                    adArea.getRegistry().showAd((AboutGoldActivity) this.target, uuid);
                }
            } else {
                // Rating opens the store page and grants the rate reward at once,
                // without checking that a rating was left.
                RateHelper.INSTANCE.openStorePage((AboutGoldActivity) this.target);
                // After crediting, the current version code is stored under the rate-version key
                // with false as the third argument, then an event with the same reward amount and
                // the RATE type value is posted.
                TaskManager.INSTANCE.addReward(TaskManager.INSTANCE.getRateReward());
                int versionCode = RateHelper.INSTANCE.getVersionCode();
                Prefs prefs = Prefs.INSTANCE;
                String rateVersionKey = TaskManager.INSTANCE.getRateVersionKey();
                prefs.putInt(rateVersionKey, versionCode, false);
                EventBus.getDefault().post(new GoldOwnerEvent(TaskManager.INSTANCE.getRateReward(), TaskManager.RewardType.RATE.getValue()));
            }
        }
    }
}
