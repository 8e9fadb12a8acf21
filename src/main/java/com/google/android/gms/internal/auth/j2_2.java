/*
 * Callback that keeps the TaskCompletionSource given at construction. On Y2 it hands the status,
 * the AccountChangeEventsResponse and that source to b_2.access$3700.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.AccountChangeEventsResponse;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class j2_2 extends zzl {
    final TaskCompletionSource a;

    j2_2(b_2 owner, TaskCompletionSource completionSource) {
        super();
        this.a = completionSource;
    }

    @Override
    public final void Y2(Status status, AccountChangeEventsResponse response) {
        b_2.access$3700(status, response, this.a);
    }
}
