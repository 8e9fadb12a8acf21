/*
 * Long-typed zzcz that passes flags, name and default, always with true and null.
 */
package com.google.android.gms.internal.auth;

final class e_2 extends zzcz<Long> {
    e_2(zzcx flags, String name, Long defaultValue, boolean ignored) {
        super(flags, name, defaultValue, true, null);
    }
}
