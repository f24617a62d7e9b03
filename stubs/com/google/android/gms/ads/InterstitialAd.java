// Stand-in for the Google Mobile Ads SDK 19.x (not served by any registry): an interstitial whose load succeeds on the main looper, without network; show() reports opened, then closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        handler.post(() -> {
            loading = false;
            if (AdRequest.NO_FILL_UNITS.contains(adUnitId)) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
                return;
            }
            loaded = true;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /** An ad is shown once; without a loaded ad nothing happens. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Closed follows opened at once with nothing on screen; the SDK calls onAdClosed only when
        // the user dismisses the ad.
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdOpened();
            }
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
    }
}
