/*
 * Wraps a date cut down to the start of its day, with equals and hashCode based only on that
 * truncated value. Two instances from different times on the same calendar day therefore compare
 * equal and can share one hash key.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Print date truncated to the day, so that print dates of the same day are equal.
 */
class NormalizedPrintDate {
    private final Date normalizedPrintDate;

    public NormalizedPrintDate(Date printDate) {
        normalizedPrintDate = normalize(printDate);
    }
    
    private Date normalize(Date printDate) {
        // DateUtils.truncate with DAY_OF_MONTH zeroes the hour, minute, second and millisecond in
        // the default time zone. For example, 09:10 and 14:35 on the same day both become midnight
        // of that day and so are equal.
        return DateUtils.truncate(printDate, Calendar.DAY_OF_MONTH);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((normalizedPrintDate == null) ? 0 : normalizedPrintDate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NormalizedPrintDate other = (NormalizedPrintDate)obj;
        if (normalizedPrintDate == null) {
            if (other.normalizedPrintDate != null) {
                return false;
            }
        } else if (!normalizedPrintDate.equals(other.normalizedPrintDate)) {
            return false;
        }
        return true;
    }
}
