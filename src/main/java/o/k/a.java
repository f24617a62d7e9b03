package o.k;

import java.util.concurrent.atomic.AtomicReference;

import o.c;
import o.h.b.h;
import o.j.m_2;
import o.j.n_2;

/**
 * Holds three schedulers taken from n_2 when constructed; only those that are instances of h can
 * be shut down.
 */
public final class a {
    public static final AtomicReference<a> d = new AtomicReference<>();
    public final c a;
    public final c b;
    public final c c;

    public a() {
        // Construction fails with a NullPointerException when m_2.f.d() returns null, before any
        // scheduler is fetched.
        if (m_2.f.d() == null) {
            throw null;
        }
        this.a = n_2.a();
        this.b = n_2.b();
        this.c = n_2.c();
    }

    // Shuts down every held scheduler that supports it.
    public synchronized void a() {
        if (a instanceof h) {
            ((h) a).shutdown();
        }

        if (b instanceof h) {
            ((h) b).shutdown();
        }

        if (c instanceof h) {
            ((h) c).shutdown();
        }
    }
}
