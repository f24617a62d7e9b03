package o.l;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.exceptions.Exceptions;

/**
 * Once c is set it is never cleared, and b is then null, so no entry is held after release.
 */
public final class a implements Subscription {
    public Set<Subscription> b;
    public volatile boolean c;

    @Override
    public boolean isUnsubscribed() {
        return c;
    }

    // Releases all held entries once and rethrows any errors collected while doing so.
    @Override
    public void unsubscribe() {
        // c is read without the lock as a fast path and checked again under it, so only one caller
        // detaches the set.
        if (!c) {
            Collection<Subscription> col;
            synchronized (this) {
                if (c) {
                    return;
                }
                c = true;
                // The set is detached under the lock, but entries are released outside it, so an
                // entry's unsubscribe() never runs while this monitor is held.
                col = b;
                b = null;
            }
            if (col != null) {
                List<Throwable> errors = null;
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
                Exceptions.throwIfAny(errors);
            }
        }
    }

    // Adds an entry; if this container is already released, the entry is released at once.
    public void a(Subscription disposable) {
        // An entry that is already released is not stored.
        if (disposable.isUnsubscribed()) {
            return;
        }
        if (!c) {
            synchronized (this) {
                if (!c) {
                    if (b == null) {
                        // The set is created on first add; adding an entry already held has no
                        // effect.
                        b = new HashSet<>(4);
                    }
                    b.add(disposable);
                    return;
                }
            }
        }
        // Reached only when this container was released before or during the add.
        disposable.unsubscribe();
    }

    // Removes an entry and releases it if it was held.
    public void b(Subscription disposable) {
        boolean res;
        if (!c) {
            synchronized (this) {
                // After release, removal does nothing and the entry is not released here.
                if (c) {
                    return;
                }
                if (b == null) {
                    return;
                }
                res = b.remove(disposable);
            }
            // Only an entry that was actually held is released, and outside the lock.
            if (res) {
                disposable.unsubscribe();
            }
        }
    }
}
