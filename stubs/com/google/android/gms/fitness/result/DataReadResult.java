// Stand-in for the Play services Fitness history read result: a status and a data set per type read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.Collections;
import java.util.Map;

public final class DataReadResult implements Result {
    private final Status status;
    private final Map<DataType, DataSet> dataSets;

    public DataReadResult(Status status, Map<DataType, DataSet> dataSets) {
        this.status = status;
        this.dataSets = dataSets;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** The points read of the type; none when the read failed. */
    public DataSet getDataSet(DataType dataType) {
        DataSet dataSet = dataSets.get(dataType);
        return dataSet != null ? dataSet : new DataSet(Collections.<DataPoint>emptyList());
    }
}
