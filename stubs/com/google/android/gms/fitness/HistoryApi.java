// Stand-in for the Play services Fitness History API: answers reads from the step counts a run
// puts in with addSteps.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryApi {
    private final List<DataPoint> points = new ArrayList<>();

    HistoryApi() {
    }

    /** For a run: the host counted steps between two times (epoch milliseconds). */
    public void addSteps(long startMillis, long endMillis, int steps) {
        points.add(new DataPoint(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, steps, startMillis, endMillis));
    }

    /** For a run: forget every count put in. */
    public void clear() {
        points.clear();
    }

    /** The points of each type asked for that start within the request's time range, oldest first. */
    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        Map<DataType, DataSet> dataSets = new HashMap<>();
        if (!client.hasConnectedApi(Fitness.HISTORY_API)) {
            return new PendingResult<>(new DataReadResult(new Status(CommonStatusCodes.API_NOT_CONNECTED), dataSets));
        }
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        for (DataType dataType : request.getDataTypes()) {
            List<DataPoint> found = new ArrayList<>();
            for (DataPoint point : points) {
                long pointStart = point.getStartTime(TimeUnit.MILLISECONDS);
                if (point.getDataType() == dataType && pointStart >= start && pointStart < end) found.add(point);
            }
            Collections.sort(found, new Comparator<DataPoint>() {
                @Override
                public int compare(DataPoint a, DataPoint b) {
                    return Long.compare(a.getStartTime(TimeUnit.MILLISECONDS), b.getStartTime(TimeUnit.MILLISECONDS));
                }
            });
            dataSets.put(dataType, new DataSet(found));
        }
        return new PendingResult<>(new DataReadResult(new Status(CommonStatusCodes.SUCCESS), dataSets));
    }
}
