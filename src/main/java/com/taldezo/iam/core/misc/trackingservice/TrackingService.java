package com.taldezo.iam.core.misc.trackingservice;

/**
 * The shipment tracking service. Extension point for organizations that have an integration for shipment tracking.
 */
public interface TrackingService {

    /**
     * Check with the underlying shipment tracking service the delivery status of the letter defined by the provided
     * {@code trackingNumber} and {@code carrierCode}.
     *
     * @param trackingNumber
     *            The tracking number that uniquely references a single letter.
     * @param carrierCode
     *            the carrier code (usually <code>TrackParcel</code>), but may be any, that the shipping service uses to
     *            give a letter a carrier.
     *
     * @return the {@link DeliveryStatus} on best-effort basis.
     *
     * @throws TrackingServiceException
     *             in case the status could not be retrieved.
     */
    DeliveryStatus getDeliveryStatus(String trackingNumber, String carrierCode) throws TrackingServiceException;

}
