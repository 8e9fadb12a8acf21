/*
 * Ignores the name argument and always passes the fixed key shown, keeping the converter in k.
 */
package com.google.android.gms.internal.auth;

final class h_2 extends zzcz {
    final zzhl k;

    h_2(zzcx flags, String name, Object defValue, boolean ignored, zzhl converter, byte[] marker) {

        super(flags, "getTokenRefactor__blocked_packages", defValue, true, null);
        this.k = converter;
    }
}
