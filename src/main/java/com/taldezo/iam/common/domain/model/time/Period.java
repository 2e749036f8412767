/*
 * Fixed look-back windows, each with an option string, a message key and a length in milliseconds;
 * a month is always 30 days and a year always 365.
 */
package com.taldezo.iam.common.domain.model.time;

import jakarta.annotation.Nullable;

import lombok.Getter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public enum Period {

    /**
     * The long suffix on the last factor keeps the product from overflowing int: for LAST_YEAR,
     * 365*1000*24*60 is 525,600,000 as an int, and *60L then gives 31,536,000,000 ms.
     */
    LAST_DAY("last_day", "usersearch.last-day", 1000 * 24 * 60 * 60L),
    LAST_WEEK("last_week", "usersearch.last-week", 7 * 1000 * 24 * 60 * 60L),
    LAST_MONTH("last_month", "usersearch.last-month", 30 * 1000 * 24 * 60 * 60L),
    LAST_YEAR("last_year", "usersearch.last-year", 365 * 1000 * 24 * 60 * 60L);

    @Getter
    private final String option;
    private final String key;
    private final long inMillis;

    Period(String option, String key, long inMillis) {
        this.option = option;
        this.key = key;
        this.inMillis = inMillis;
    }

    public static List<String> optionList() {
        List<String> list = new ArrayList<>();
        for (Period p : Period.values()) {
            list.add(p.option);
        }
        return list;
    }

    public static List<String> keyList() {
        List<String> list = new ArrayList<>();
        for (Period p : Period.values()) {
            list.add(p.key);
        }
        return list;
    }

    /**
     * Matches on the option string only; null or unknown input yields an empty Optional.
     */
    @Nullable
    public static Optional<Period> fromValue(@Nullable String value) {
        for (Period p : Period.values()) {
            if (p.option.equals(value)) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }

    /**
     * Subtracts the window length; for example, LAST_DAY applied to a date at 86,400,000 ms
     * returns the epoch start.
     */
    public Date getBeginDate(Date date) {
        long millis = date.getTime();
        return new Date(millis - this.inMillis);
    }
}
