/*
 * Collects subscriptions so they can be released together: add stores an entry, remove releases
 * one early, and unsubscribe releases all at once. The set is only touched under this object's
 * monitor, while the volatile flag gives an unlocked fast path. Once the flag is set, every later
 * add releases its entry at once.
 */
package o.l;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.exceptions.Exceptions;

/**
 * Once unsubscribed is set it is never cleared, and subscriptions is then null, so no entry is held
 * after release.
 */
public final class CompositeSubscription implements Subscription {
    /**
     * Null until the first add; read and written only under this object's monitor.
     */
    public Set<Subscription> subscriptions;
    /**
     * Volatile so the unlocked checks in add, remove and unsubscribe see a release made on another
     * thread.
     */
    public volatile boolean unsubscribed;

    @Override
    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    // Releases all held entries once and rethrows any errors collected while doing so.
    @Override
    public void unsubscribe() {
        // unsubscribed is read without the lock as a fast path and checked again under it, so only
        // one caller detaches the set.
        if (!unsubscribed) {
            Collection<Subscription> col;
            // Setting the flag and detaching the set happen in one locked step. A concurrent add
            // therefore either lands in the detached set or sees the flag and releases its own
            // entry.
            synchronized (this) {
                if (unsubscribed) {
                    return;
                }
                unsubscribed = true;
                // The set is detached under the lock, but entries are released outside it, so an
                // entry's unsubscribe() never runs while this monitor is held.
                col = subscriptions;
                subscriptions = null;
            }
            if (col != null) {
                List<Throwable> errors = null;
                // An entry that throws doesn't stop the loop, so the rest are still released.
                for (Subscription e : col) {
                    try {
                        e.unsubscribe();
                    } catch (Throwable ex) {
                        if (errors == null) {
                            errors = new ArrayList<>();
                        }
                        errors.add(ex);
                    }
                }
                // With no failures errors stays null and nothing is thrown.
                Exceptions.throwIfAny(errors);
            }
        }
    }

    // Adds an entry; if this container is already released, the entry is released at once.
    public void add(Subscription disposable) {
        // An entry that is already released is not stored.
        if (disposable.isUnsubscribed()) {
            return;
        }
        // If the flag is already set, the lock is skipped and control falls through to the release
        // at the end.
        if (!unsubscribed) {
            synchronized (this) {
                if (!unsubscribed) {
                    if (subscriptions == null) {
                        // The set is created on first add; adding an entry already held has no
                        // effect.
                        subscriptions = new HashSet<>(4);
                    }
                    subscriptions.add(disposable);
                    return;
                }
            }
        }
        // Reached only when this container was released before or during the add.
        disposable.unsubscribe();
    }

    // Removes an entry and releases it if it was held.
    public void remove(Subscription disposable) {
        boolean res;
        if (!unsubscribed) {
            synchronized (this) {
                // After release, removal does nothing and the entry is not released here.
                if (unsubscribed) {
                    return;
                }
                // Nothing was ever added, so there is nothing to remove or release.
                if (subscriptions == null) {
                    return;
                }
                res = subscriptions.remove(disposable);
            }
            // Only an entry that was actually held is released, and outside the lock.
            if (res) {
                disposable.unsubscribe();
            }
        }
    }
}
