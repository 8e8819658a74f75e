// Stand-in for Google Fit (play-services-fitness): the config client; disabling Fit drops the app's data-update listeners and succeeds.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {

    ConfigClient() {
    }

    public Task<Void> disableFit() {
        FitStandIn.unregisterAll();
        return Tasks.forResult(null);
    }
}
