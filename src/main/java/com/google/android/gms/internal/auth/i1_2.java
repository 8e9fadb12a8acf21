/*
 * Iterable whose iterator() returns the same shared j1_2.a on every call.
 */
package com.google.android.gms.internal.auth;

import java.util.Iterator;

final class i1_2 implements Iterable<Object> {
    @Override
    public final Iterator<Object> iterator() {
        return j1_2.a;
    }
}
