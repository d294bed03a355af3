package com.solrodor.services.stepsblock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Day value keyed by its yyyyMMdd string; equality, hashing and ordering all use that string, so
 * two instances on the same calendar day are equal whatever their stored time.
 */
public class LocalDate implements Comparable<LocalDate> {

    private SimpleDateFormat format = new SimpleDateFormat("M/d/yy");
    private SimpleDateFormat ymdformat = new SimpleDateFormat("yyyyMMdd");
    private String stringValue;
    private String ymdValue;
    private Date dateValue;

    /**
     * Initialize with a string like M/d/yy. Store that in our stringValue and convert it to a date.
     * The string is kept as given rather than rebuilt from the parsed date.
     */
    public LocalDate(String shortDate) {
        stringValue = shortDate;
        try {
            // A string that does not parse as M/d/yy becomes an IllegalArgumentException with no
            // message.
            setDateValue(format.parse(stringValue));
            ymdValue = ymdformat.format(dateValue);
        } catch (ParseException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Initialize with a date object from which we create a local M/d/yy string
     */
    public LocalDate(Date dateValue) {
        setDateValue(dateValue);
        stringValue = format.format(this.dateValue);
        ymdValue = ymdformat.format(this.dateValue);
    }

    public static LocalDate getToday() {
        return new LocalDate(new Date());
    }

    public void setDateValue(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        this.dateValue = c.getTime();
    }

    public Date getDateValue() {
        return dateValue;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public boolean isToday() {
        return this.equals(LocalDate.getToday());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LocalDate)
            return ymdValue.equals(((LocalDate) obj).ymdValue);
        else
            return false;
    }

    @Override
    public int hashCode() {
        return ymdValue.hashCode();
    }

    @Override
    public int compareTo(LocalDate another) {
        // yyyyMMdd strings sort lexically in date order, e.g. "20240131" < "20240201".
        return ymdValue.compareTo(another.ymdValue);
    }

    public LocalDate tomorrow() {
        Calendar c = Calendar.getInstance();
        c.setTime(dateValue);
        // Adds one calendar day, so a 23- or 25-hour day across a daylight saving change still
        // gives the next date.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new LocalDate(c.getTime());
    }

    public LocalDate before(int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(dateValue);
        // Subtracts whole calendar days, so before(6) from the 10th gives the 4th.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new LocalDate(c.getTime());
    }

    public int getDay() {
        Calendar c = Calendar.getInstance();
        c.setTime(dateValue);
        return c.get(Calendar.DAY_OF_MONTH);
    }

}
