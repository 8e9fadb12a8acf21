/*
 * Builds the client for this API. buildClient casts the options argument to NoOptions and then
 * constructs an e2_2 from the context, looper, client settings and both connection callbacks.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class f2_2 extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings,
            Object o, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        // The cast throws ClassCastException for any options object other than NoOptions, and lets
        // null through.
        Api.ApiOptions.NoOptions noOptions = (Api.ApiOptions.NoOptions) o;
        return new e2_2(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
