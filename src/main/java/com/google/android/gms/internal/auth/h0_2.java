/*
 * Stores a list of Integer values as primitive ints in array c, where only the first d slots hold
 * elements. The List methods box and unbox values at the boundary. Each mutator calls d() first,
 * checks its index, shifts elements with System.arraycopy and increments modCount when the
 * structure changes. When the array is full it grows to size*3/2+1. o copies the contents into a
 * new list with a capacity the caller chooses. One shared empty instance is built once, and zzb()
 * is called on it.
 */
package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

final class h0_2 extends m_2 implements RandomAccess, z0_2 {
    private static final h0_2 e;
    /**
     * Backing array; slots at index d and above are spare capacity, not elements.
     */
    private int[] c;
    private int d;

    /**
     * Builds the out-of-bounds message; for example, index 5 in a list of 3 gives "Index:5,
     * Size:3".
     */
    private final String i(int index) {
        int size = this.d;
        StringBuilder sb = new StringBuilder(35);
        sb.append("Index:");
        sb.append(index);
        sb.append(", Size:");
        sb.append(size);
        return sb.toString();
    }

    /**
     * Accepts only 0 <= index < d, so it fits get, set and remove but not insertion at the end.
     */
    private final void n(int index) {
        if (index < 0 || index >= this.d) {
            throw new IndexOutOfBoundsException(i(index));
        }
    }

    @Override
    public final void add(int index, Object obj) {
        // The value is unboxed before anything else, so a null or non-Integer argument throws
        // before the list is touched.
        int intValue = ((Integer) obj).intValue();
        d();
        // Insertion allows index == size, which appends; any index outside 0..size falls through
        // to the exception.
        if (index >= 0) {
            int size = this.d;
            if (index <= size) {
                int[] elements = this.c;
                if (size < elements.length) {
                    // There is spare room, so the tail shifts right by one in place.
                    System.arraycopy(elements, index, elements, index + 1, size - index);
                } else {
                    // The array is full, so it grows by half plus one (10 slots become 16),
                    // copying the head and the tail around the new gap in two passes.
                    int[] grown = new int[((size * 3) / 2) + 1];
                    System.arraycopy(elements, 0, grown, 0, index);
                    System.arraycopy(this.c, index, grown, index + 1, this.d - index);
                    this.c = grown;
                }
                this.c[index] = intValue;
                this.d++;
                this.modCount++;
                return;
            }
        }
        throw new IndexOutOfBoundsException(i(index));
    }

    @Override
    public final boolean add(Object obj) {
        e(((Integer) obj).intValue());
        return true;
    }

    @Override
    public final boolean addAll(Collection collection) {
        d();
        zzev.e(collection);
        // Only another h0_2 gets the bulk array copy; any other collection goes through the
        // inherited addAll.
        if (!(collection instanceof h0_2)) {
            return super.addAll(collection);
        }
        h0_2 other = (h0_2) collection;
        int otherSize = other.d;
        // Adding an empty h0_2 changes nothing and returns false.
        if (otherSize == 0) {
            return false;
        }
        int size = this.d;
        // Guards the new size against int overflow: size Integer.MAX_VALUE-1 plus 2 elements
        // throws OutOfMemoryError instead of wrapping to a negative number.
        if (Integer.MAX_VALUE - size >= otherSize) {
            int newSize = size + otherSize;
            int[] elements = this.c;
            if (newSize > elements.length) {
                // Grows to exactly the combined size, with no extra slack.
                this.c = Arrays.copyOf(elements, newSize);
            }
            System.arraycopy(other.c, 0, this.c, this.d, other.d);
            this.d = newSize;
            this.modCount++;
            return true;
        }
        throw new OutOfMemoryError();
    }

    @Override
    public final boolean contains(Object obj) {
        return indexOf(obj) != -1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Lists other than h0_2 use the inherited equals; two h0_2 lists compare sizes first and
        // then raw ints.
        if (!(obj instanceof h0_2)) {
            return super.equals(obj);
        }
        h0_2 other = (h0_2) obj;
        if (this.d != other.d) {
            return false;
        }
        int[] otherElements = other.c;
        for (int i = 0; i < this.d; i++) {
            if (this.c[i] != otherElements[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Object get(int index) {
        n(index);
        return Integer.valueOf(this.c[index]);
    }

    @Override
    public final int hashCode() {
        int result = 1;
        for (int index = 0; index < this.d; index++) {
            // Uses the 31-based List.hashCode formula, and an Integer hashes to its own value, so
            // the result matches any list holding the same values.
            result = (result * 31) + this.c[index];
        }
        return result;
    }

    @Override
    public final int indexOf(Object obj) {
        // A non-Integer argument, including null, is never found.
        if (!(obj instanceof Integer)) {
            return -1;
        }
        int intValue = ((Integer) obj).intValue();
        int size = this.d;
        for (int index = 0; index < size; index++) {
            if (this.c[index] == intValue) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public final Object remove(int index) {
        d();
        n(index);
        int[] elements = this.c;
        int removed = elements[index];
        int size = this.d;
        // Removing the last element needs no shift; otherwise the tail moves left by one, and the
        // stale last slot stays beyond d.
        if (index < size - 1) {
            System.arraycopy(elements, index + 1, elements, index, (size - index) - 1);
        }
        this.d--;
        this.modCount++;
        return Integer.valueOf(removed);
    }

    @Override
    protected final void removeRange(int fromIndex, int toIndex) {
        d();
        // Moves the elements from toIndex onward down to fromIndex. For example, removing [1,3)
        // from size 5 moves elements 3..4 to slots 1..2 and leaves size 3.
        if (toIndex >= fromIndex) {
            int[] elements = this.c;
            System.arraycopy(elements, toIndex, elements, fromIndex, this.d - toIndex);
            this.d -= toIndex - fromIndex;
            this.modCount++;
            return;
        }
        throw new IndexOutOfBoundsException("toIndex < fromIndex");
    }

    @Override
    public final Object set(int index, Object obj) {
        // Unboxing comes before d() and the index check, and modCount is left alone because the
        // size does not change.
        int intValue = ((Integer) obj).intValue();
        d();
        n(index);
        int[] elements = this.c;
        int previous = elements[index];
        elements[index] = intValue;
        return Integer.valueOf(previous);
    }

    @Override
    public final int size() {
        return this.d;
    }

    /**
     * Appends a primitive without boxing. When full, the array grows to size*3/2+1, so a
     * zero-length array becomes length 1.
     */
    public final void e(int value) {
        d();
        int size = this.d;
        int[] elements = this.c;
        if (size == elements.length) {
            int[] grown = new int[(((size * 3) / 2) + 1)];
            System.arraycopy(elements, 0, grown, 0, size);
            this.c = grown;
        }
        int[] current = this.c;
        int position = this.d;
        this.d = position + 1;
        current[position] = value;
    }

    @Override
    public final zzeu o(int capacity) {
        // The copy's array has length capacity, and Arrays.copyOf zero-fills the slots past d. A
        // capacity below the current size is rejected.
        if (capacity >= this.d) {
            return new h0_2(Arrays.copyOf(this.c, capacity), this.d);
        }
        throw new IllegalArgumentException();
    }

    private h0_2(int[] elements, int size) {
        this.c = elements;
        this.d = size;
    }

    static {
        // The shared empty list starts with a zero-length array and has zzb() called on it once,
        // when the class loads.
        h0_2 empty = new h0_2(new int[0], 0);
        e = empty;
        empty.zzb();
    }

    h0_2() {
        // The default capacity is ten ints.
        this(new int[10], 0);
    }
}
