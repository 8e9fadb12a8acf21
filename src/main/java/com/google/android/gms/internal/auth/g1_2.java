/*
 * Overrides b() on n1_2. When l() is false, it first replaces the list value of each entry whose
 * zzek key answers true to u() with an unmodifiable view. This covers both the indexed entries
 * from h(0) to h(c()-1) and the entries from d().
 */
package com.google.android.gms.internal.auth;

import java.util.Collections;
import java.util.List;
import java.util.Map;

final class g1_2 extends n1_2 {
    g1_2(int capacity) {
        super(capacity, null);
    }

    @Override
    public final void b() {
        if (!l()) {
            for (int i = 0; i < c(); i++) {
                Map.Entry entry = h(i);
                if (((zzek) entry.getKey()).u()) {
                    entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
                }
            }
            for (Map.Entry entry : d()) {
                if (((zzek) entry.getKey()).u()) {
                    entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
                }
            }
        }
        // This runs whether or not l() was true, so the superclass step always happens.
        super.b();
    }
}
