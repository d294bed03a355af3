// Stand-in for the Play services Fitness Recording API: keeps the data types an app subscribed to.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Set;

public class RecordingApi {
    private final Set<DataType> subscriptions = new HashSet<>();

    RecordingApi() {
    }

    public PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        if (!client.hasConnectedApi(Fitness.RECORDING_API)) {
            return new PendingResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        subscriptions.add(dataType);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** For a run: whether an app subscribed to the type. */
    public boolean isSubscribed(DataType dataType) {
        return subscriptions.contains(dataType);
    }
}
