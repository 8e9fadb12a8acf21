/*
 * Provides per-class message info for zzeq subclasses through one shared instance returned by c().
 * b reports whether a class is a zzeq subclass. a looks the class up with zzeq.a, calls i(3, null,
 * null) on the result and casts that to s0_2.
 */
package com.google.android.gms.internal.auth;

final class g0_2 implements t0_2 {
    private static final g0_2 a = new g0_2();

    @Override
    public final s0_2 a(Class<?> cls) {
        // Any class outside the zzeq hierarchy is rejected with an IllegalArgumentException that
        // names it.
        if (!zzeq.class.isAssignableFrom(cls)) {
            String name = cls.getName();
            String message = name.length() != 0 ? "Unsupported message type: ".concat(name) : new String("Unsupported message type: ");
            throw new IllegalArgumentException(message);
        }
        try {
            return (s0_2) zzeq.a(cls.asSubclass(zzeq.class)).i(3, null, null);
        } catch (Exception e) {
            String name2 = cls.getName();
            String message2 = name2.length() != 0 ? "Unable to get message info for ".concat(name2) : new String("Unable to get message info for ");
            throw new RuntimeException(message2, e);
        }
    }

    @Override
    public final boolean b(Class<?> cls) {
        return zzeq.class.isAssignableFrom(cls);
    }

    private g0_2() {
    }

    public static g0_2 c() {
        return a;
    }
}
