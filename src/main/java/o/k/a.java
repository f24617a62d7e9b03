package o.k;

import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;
import rx.internal.schedulers.SchedulerLifecycle;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;

/**
 * Holds three schedulers taken from RxJavaSchedulersHook when constructed; only those that are SchedulerLifecycles can
 * be shut down.
 */
public final class a {
    public static final AtomicReference<a> d = new AtomicReference<>();
    public final Scheduler a;
    public final Scheduler b;
    public final Scheduler c;

    public a() {
        // Construction fails with a NullPointerException when the plugins give no schedulers hook,
        // before any scheduler is fetched.
        if (RxJavaPlugins.getInstance().getSchedulersHook() == null) {
            throw null;
        }
        this.a = RxJavaSchedulersHook.createComputationScheduler();
        this.b = RxJavaSchedulersHook.createIoScheduler();
        this.c = RxJavaSchedulersHook.createNewThreadScheduler();
    }

    // Shuts down every held scheduler that supports it.
    public synchronized void a() {
        if (a instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) a).shutdown();
        }

        if (b instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) b).shutdown();
        }

        if (c instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) c).shutdown();
        }
    }
}
