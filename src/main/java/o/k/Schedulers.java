/*
 * Takes the computation, io and new-thread schedulers once from RxJavaSchedulersHook's factory
 * methods and keeps them in final fields. shutdown is synchronized so that concurrent calls don't
 * interleave.
 */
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
public final class Schedulers {
    /**
     * Empty until a caller stores an instance; as an AtomicReference it can be swapped atomically,
     * e.g. with compareAndSet.
     */
    public static final AtomicReference<Schedulers> INSTANCE = new AtomicReference<>();
    public final Scheduler computationScheduler;
    public final Scheduler ioScheduler;
    public final Scheduler newThreadScheduler;

    public Schedulers() {
        // Construction fails with a NullPointerException when the plugins give no schedulers hook,
        // before any scheduler is fetched.
        if (RxJavaPlugins.getInstance().getSchedulersHook() == null) {
            throw null;
        }
        this.computationScheduler = RxJavaSchedulersHook.createComputationScheduler();
        this.ioScheduler = RxJavaSchedulersHook.createIoScheduler();
        this.newThreadScheduler = RxJavaSchedulersHook.createNewThreadScheduler();
    }

    // Shuts down every held scheduler that supports it.
    public synchronized void shutdown() {
        // Each scheduler is checked on its own, so a plain Scheduler is left running while the
        // others stop.
        if (computationScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) computationScheduler).shutdown();
        }

        if (ioScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) ioScheduler).shutdown();
        }

        if (newThreadScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) newThreadScheduler).shutdown();
        }
    }
}
