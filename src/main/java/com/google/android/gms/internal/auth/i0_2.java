/*
 * Empty type; here it serves only as j0_2's constructor parameter type.
 */
package com.google.android.gms.internal.auth;

final class i0_2 {
}
