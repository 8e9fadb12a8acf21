/*
 * Status callback that keeps the TaskCompletionSource given at construction. On d5 it hands the
 * status, a null in place of a bundle, and that source to b_2.access$3700.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.tasks.TaskCompletionSource;

final class h2_2 extends IStatusCallback.Stub {
    final TaskCompletionSource a;

    h2_2(b_2 owner, TaskCompletionSource completionSource) {
        super();
        this.a = completionSource;
    }

    @Override
    public final void d5(Status status) {
        b_2.access$3700(status, null, this.a);
    }
}
