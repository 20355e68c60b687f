/*
 * Wraps a growable list of DatePeriod entries. addDatePeriod appends to whichever list is current,
 * including one passed to setDatePeriods, and getDatePeriods returns that list itself.
 */
package net.alvetix.android.dto;

import java.util.ArrayList;

public class Periods {

    private ArrayList<DatePeriod> datePeriodList;

    public Periods() {
        this.datePeriodList = new ArrayList<>();
    }

    public ArrayList<DatePeriod> getDatePeriods() {
        return this.datePeriodList;
    }

    public void setDatePeriods(final ArrayList<DatePeriod> datePeriodList) {
        this.datePeriodList = datePeriodList;
    }

    public void addDatePeriod(final DatePeriod period) {
        this.datePeriodList.add(period);
    }

}
