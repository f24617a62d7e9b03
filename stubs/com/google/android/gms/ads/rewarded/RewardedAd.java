// Stand-in for the Google Mobile Ads SDK 19.x (not served by any registry): a rewarded ad whose load succeeds on the main looper, without network; show() reports opened, grants its RewardItem, then closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
    /** Show-failure code for an ad that is not loaded. */
    private static final int ERROR_CODE_AD_NOT_READY = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every reward here is an amount of 1; the SDK takes the amount from the ad unit's setup.
     */
    private final RewardItem rewardItem = () -> 1;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        handler.post(() -> {
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    /** An ad is shown once. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            handler.post(() -> callback.onRewardedAdFailedToShow(ERROR_CODE_AD_NOT_READY));
            return;
        }
        loaded = false;
        handler.post(() -> {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(rewardItem);
            callback.onRewardedAdClosed();
        });
    }
}
