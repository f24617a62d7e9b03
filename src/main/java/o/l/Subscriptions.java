/*
 * Supplies one shared Subscription whose isUnsubscribed always returns true and whose unsubscribe
 * does nothing, so a caller can hold an already-released entry where it would otherwise keep null.
 */
package o.l;

import rx.Subscription;

public final class Subscriptions {
    /**
     * Single shared instance of the always-released entry below.
     */
    public static final Unsubscribed UNSUBSCRIBED = new Unsubscribed();

    // An entry that always reports itself as released.
    public static final class Unsubscribed implements Subscription {
        @Override
        public boolean isUnsubscribed() {
            return true;
        }

        @Override
        public void unsubscribe() {
        }
    }
}
