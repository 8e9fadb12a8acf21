/*
 * Callback that keeps the TaskCompletionSource given at construction. On D0 it hands the status,
 * the bundle and that source to b_2.access$3700.
 */
package com.google.android.gms.internal.auth;

import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class i2_2 extends zzj {
    final TaskCompletionSource a;

    i2_2(b_2 owner, TaskCompletionSource completionSource) {
        super();
        this.a = completionSource;
    }

    @Override
    public final void D0(Status status, Bundle bundle) {
        b_2.access$3700(status, bundle, this.a);
    }
}
