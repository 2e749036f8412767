package com.taldezo.iam.core.misc.trackingservice;

/**
 * Delivery status used by {@link TrackingService}
 */
public enum DeliveryStatus {
    /** the delivery status is probably DELIVERED */
    DELIVERED,
    /** the delivery status is potentially delivered on its way */
    BEING_PROCESSED,
    /** the delivery status is probably NOT_DELIVERED */
    NOT_DELIVERED,
    /** the delivery status is unknown or the tracking service does not support this delivery */
    UNKNOWN
}
