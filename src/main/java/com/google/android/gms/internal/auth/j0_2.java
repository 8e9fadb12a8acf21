/*
 * Handles list-valued fields that are read and written at an offset inside a message object
 * through y1_2.f and y1_2.p. a makes the field read-only: a zzfa list is replaced by its g()
 * result, and a list that is both z0_2 and zzeu gets zzb() when u() is true. Already-unmodifiable
 * lists are left alone, and any other list is wrapped with Collections.unmodifiableList. b appends
 * the other message's list to this message's list, first storing a larger copy in the cases noted
 * below.
 */
package com.google.android.gms.internal.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class j0_2 extends l0_2 {
    /**
     * The class that Collections.unmodifiableList returns for an empty list; a and b use it to
     * recognise lists that are already read-only.
     */
    private static final Class<?> c = Collections.unmodifiableList(Collections.emptyList()).getClass();

    @Override
    final void a(Object message, long offset) {
        List list = (List) y1_2.f(message, offset);
        List unmodifiableList;
        if (list instanceof zzfa) {
            unmodifiableList = ((zzfa) list).g();
        } else if (c.isAssignableFrom(list.getClass())) {
            return;
        } else {
            if (!(list instanceof z0_2) || !(list instanceof zzeu)) {
                unmodifiableList = Collections.unmodifiableList(list);
            } else {
                zzeu mutable = (zzeu) list;
                if (mutable.u()) {
                    mutable.zzb();
                    return;
                }
                return;
            }
        }
        y1_2.p(message, offset, unmodifiableList);
    }

    @Override
    final <E> void b(Object message, Object other, long offset) {
        List merged;
        List list = (List) y1_2.f(other, offset);
        int size = list.size();
        List existing = (List) y1_2.f(message, offset);
        // When the field is empty, a new list sized for the incoming elements is stored. That list
        // is still empty below, so the other message's list object is stored in its place, and
        // both messages then share it.
        if (existing.isEmpty()) {
            if (existing instanceof zzfa) {
                merged = new zzez(size);
            } else if (!(existing instanceof z0_2) || !(existing instanceof zzeu)) {
                merged = new ArrayList(size);
            } else {
                merged = ((zzeu) existing).o(size);
            }
            y1_2.p(message, offset, merged);
        } else {
            // When the field is not empty, unmodifiable wrappers and zzgu lists are copied into
            // new lists with room for both. A list that is both z0_2 and zzeu is copied through o
            // only when its u() is false.
            if (c.isAssignableFrom(existing.getClass())) {
                ArrayList arrayList = new ArrayList(existing.size() + size);
                arrayList.addAll(existing);
                y1_2.p(message, offset, arrayList);
                merged = arrayList;
            } else if (existing instanceof zzgu) {
                zzez copy = new zzez(existing.size() + size);
                copy.addAll(copy.size(), (zzgu) existing);
                y1_2.p(message, offset, copy);
                merged = copy;
            } else {
                merged = existing;
                if ((existing instanceof z0_2) && (existing instanceof zzeu)) {
                    zzeu mutable = (zzeu) existing;
                    merged = existing;
                    if (!mutable.u()) {
                        existing = mutable.o(existing.size() + size);
                        y1_2.p(message, offset, existing);
                        merged = existing;
                    }
                }
            }
        }
        int mergedSize = merged.size();
        int otherSize = list.size();
        // For example, 2 existing elements plus 3 incoming ones give a 5-element merged list,
        // which is then written back.
        if (mergedSize > 0 && otherSize > 0) {
            merged.addAll(list);
        }
        if (mergedSize > 0) {
            list = merged;
        }
        y1_2.p(message, offset, list);
    }

    j0_2(i0_2 marker) {
        super(null);
    }
}
