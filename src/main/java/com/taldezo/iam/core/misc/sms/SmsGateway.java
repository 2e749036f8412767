package com.taldezo.iam.core.misc.sms;

/**
 * Interface for sending sms.
 * <p>
 * Implement this interface to provide a way to send an SMS message to a mobile phone.
 */
public interface SmsGateway {

    /**
     * Possible delivery states of an SMS message.
     */
    public enum DeliveryStatus {
        /** Unknown state */
        UNKNOWN, /**
         * The message has been queued or transmitted
         */
        PENDING, /** The message delivery report has been received */
        /**
         * DELIVERED requires a received delivery report. PENDING covers messages that are queued
         * or transmitted without one. Reordering the constants changes ordinal() and compareTo
         * results.
         */
        DELIVERED, /**
         * The message delivery failed
         */
        NOT_DELIVERED
    }

    /**
     * Send a message via sms to the given receiver.
     *
     * @param originator the originator of the message
     * @param msisdn phone number
     * @param messageText text to send
     * @param isFlashSms flag to indicate whether the SMS will be flashed on the screen of the receiver device
     * @return identifier of the SMS message (if supported) otherwise return null
     * @throws SmsGatewayException if any error occurs
     */
    String sendSms(String originator, String msisdn, String messageText, boolean isFlashSms) throws SmsGatewayException;

    /**
     * Requests the delivery status of the provided messageId.
     *
     * @param messageId id of a previously sent message
     * @return {@link DeliveryStatus}
     * @throws MessageIdNotFound if the message id is not found
     * @throws SmsGatewayException if any error occurs
     */
    DeliveryStatus getDeliveryStatus(String messageId) throws MessageIdNotFound, SmsGatewayException;

    /**
     * Use to find out whether the configured gateway is multiple sms messaging capable.
     *
     * @return true if the gateway is capable of sending multiple sms messages during a call to send
     * @throws SmsGatewayException if any error occurs
     */
    boolean multiSmsMessageSupported() throws SmsGatewayException;

    /**
     * Use to find out whether the configured gateway is flash sms capable.
     *
     * @return true if the gateway is capable of sending flash sms messages
     * @throws SmsGatewayException if any error occurs
     */
    boolean flashSmsMessageSupported() throws SmsGatewayException;

    /**
     * Use to find out whether the configured gateway is delivery status feedback capable.
     *
     * @return true if the gateway is capable of getting the delivery status of messages
     * @throws SmsGatewayException if any error occurs
     */
    boolean deliveryStatusSupported() throws SmsGatewayException;

}
