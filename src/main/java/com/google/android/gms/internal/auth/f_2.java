/*
 * Boolean-typed zzcz that passes flags, name and default, always with true and null.
 */
package com.google.android.gms.internal.auth;

final class f_2 extends zzcz<Boolean> {
    f_2(zzcx flags, String name, Boolean defaultValue, boolean ignored) {
        super(flags, name, defaultValue, true, null);
    }
}
