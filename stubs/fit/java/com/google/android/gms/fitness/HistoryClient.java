// Stand-in for Google Fit (play-services-fitness): reads of the stand-in's history and its data-update listeners, for one account.
package com.google.android.gms.fitness;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateListenerRegistrationRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HistoryClient {

    private final Context context;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.context = context.getApplicationContext();
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        return FitStandIn.read(account, request);
    }

    public Task<Void> registerDataUpdateListener(DataUpdateListenerRegistrationRequest request) {
        FitStandIn.register(context, request.getDataType(), request.getPendingIntent());
        // The task here is already complete and always succeeds, whereas in Google Fit it
        // completes later and can fail, for instance without permission.
        return Tasks.forResult(null);
    }

    public Task<Void> unregisterDataUpdateListener(PendingIntent pendingIntent) {
        FitStandIn.unregister(pendingIntent);
        return Tasks.forResult(null);
    }
}
