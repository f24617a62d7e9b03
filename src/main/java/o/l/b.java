package o.l;

import rx.Subscription;

public final class b {
    /**
     * Single shared instance of the always-released entry below.
     */
    public static final a a = new a();

    // An entry that always reports itself as released.
    public static final class a implements Subscription {
        @Override
        public boolean isUnsubscribed() {
            return true;
        }

        @Override
        public void unsubscribe() {
        }
    }
}
