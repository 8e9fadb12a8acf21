/*
 * Double-typed zzcz that passes flags, name and default, always with true and null.
 */
package com.google.android.gms.internal.auth;

final class g_2 extends zzcz<Double> {
    g_2(zzcx flags, String name, Double defaultValue, boolean ignored) {
        super(flags, name, defaultValue, true, null);
    }
}
