/*
 * Shares one iterator a and one i1_2 iterable, which a() returns under any element type.
 */
package com.google.android.gms.internal.auth;

import java.util.Iterator;

final class j1_2 {
    static final Iterator<Object> a = new h1_2();
    private static final Iterable<Object> b = new i1_2();

    static <T> Iterable<T> a() {
        return (Iterable<T>) b;
    }
}
