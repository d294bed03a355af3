// Stand-in for the Play services Fitness data point: one field's value over a time interval.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType dataType;
    private final Field field;
    private final Value value;
    private final long startMillis;
    private final long endMillis;

    public DataPoint(DataType dataType, Field field, int value, long startMillis, long endMillis) {
        this.dataType = dataType;
        this.field = field;
        this.value = new Value(value);
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Holds one field only; the Play services point has a value for every field of its data type.
     */
    public Value getValue(Field field) {
        if (field != this.field) throw new IllegalArgumentException(field + " not in " + dataType);
        return value;
    }
}
