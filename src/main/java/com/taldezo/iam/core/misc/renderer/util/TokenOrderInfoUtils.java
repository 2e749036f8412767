package com.taldezo.iam.core.misc.renderer.util;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Utility class for adding token order information to a parameter map.
 */
public final class TokenOrderInfoUtils {

    /**
     * Key in map to store the name of the user who ordered the token (or null if none).
     * The value will be stored as {@link String} with key {@value}.
     */
    public static final String ORDERED_BY_USER = "OrderedByUser";

    /**
     * Key in map to store the order date. The value will be stored as {@link Date} with key {@value}.
     * The date may be null.
     */
    public static final String ORDERED_ON_DATE_OBJ = "OrderedOnDateObject";

    /**
     * Key in map to store the order date as string (format dd.MM.yyyy). The value will be stored as {@link String} with key {@value}.
     * The value is only set if there is an {@link #ORDERED_ON_DATE_OBJ} value.
     */
    public static final String ORDERED_ON_DATE_STR = "OrderedOnDateString";
    /**
     * FastDateFormat is thread-safe, so one shared static instance can serve all callers at once.
     * It formats in the JVM default time zone and locale.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy");

    /**
     * Key in map to store the order date and time as string (format dd.MM.yyyy HH:mm). The value will be stored as {@link String} with key {@value}.
     * The value is only set if there is an {@link #ORDERED_ON_DATE_OBJ} value.
     */
    public static final String ORDERED_ON_DATE_TIME_STR = "OrderedOnDateTimeString";
    private static final FastDateFormat DATE_TIME_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy HH:mm");

    private TokenOrderInfoUtils() {
        // prevent instantiation
    }

    /**
     * Adds the order info to the given param map.
     *
     * @param params    to add the values to
     * @param orderUser to add
     * @param orderDate to add
     */
    public static void addOrderInfo(Map<String, Object> params, String orderUser, Date orderDate) {
        // Both keys are written even when the value is null. A map that rejects null values, such
        // as ConcurrentHashMap, would throw here.
        params.put(ORDERED_BY_USER, orderUser);
        params.put(ORDERED_ON_DATE_OBJ, orderDate);

        // The string forms exist only when a date is given. Consumers must allow for both keys
        // being absent.
        if (orderDate != null) {
            params.put(ORDERED_ON_DATE_STR, DATE_FORMAT.format(orderDate));
            params.put(ORDERED_ON_DATE_TIME_STR, DATE_TIME_FORMAT.format(orderDate));
        }
    }

}
