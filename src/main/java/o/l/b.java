package o.l;

import o.e_2;

public final class b {
    /**
     * Single shared instance of the always-released entry below.
     */
    public static final a a = new a();

    // An entry that always reports itself as released.
    public static final class a implements e_2 {
        @Override
        public boolean f() {
            return true;
        }

        @Override
        public void i() {
        }
    }
}
