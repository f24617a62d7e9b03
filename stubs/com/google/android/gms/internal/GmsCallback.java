// Stand-in for the GMS-internal callback type (obfuscated do1, no registry serves it) that
// app.util.CommonUtils.putCallback takes and stores; no member of it is called.
package com.google.android.gms.internal;

public interface GmsCallback {
}
