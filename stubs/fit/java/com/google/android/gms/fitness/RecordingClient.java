// Stand-in for Google Fit (play-services-fitness): the recording client; the history holds what a run inserts, so ending a recording always succeeds.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecordingClient {

    RecordingClient() {
    }

    public Task<Void> unsubscribe(DataType dataType) {
        return Tasks.forResult(null);
    }
}
