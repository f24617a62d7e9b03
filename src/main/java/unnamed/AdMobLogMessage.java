/*
 * Builds an interstitial-loader log line lazily when invoked: kind 0 reads the platform key from a
 * map-entry target, kind 1 appends a device string target, and any other kind throws
 * NullPointerException.
 */
package unnamed;

import app.ad.model.Platform;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

public final class AdMobLogMessage extends Lambda<String> implements Function0<String> {
    public final int kind;
    public final Object target;

    public AdMobLogMessage(int kind, Object target) {
        super(0);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final String invoke() {
        String message;
        switch (this.kind) {
            case 0:
                // The target must be a Map.Entry whose key is a Platform, or the cast fails.
                message = "AdMobInterstitialLoader platform:  " + (Platform) ((Map.Entry) this.target).getKey();
                break;
            case 1:
                message = "AdMobInterstitialLoader devices:  " + ((String) this.target);
                break;
            default:
                throw null;
        }

        return message;
    }
}
