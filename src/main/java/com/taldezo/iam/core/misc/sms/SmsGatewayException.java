/*
 * Checked base exception for SMS gateway operations; each constructor passes its optional message
 * and cause straight to Exception.
 */
package com.taldezo.iam.core.misc.sms;

/**
 * Base exception for SMS gateway.
 */
public class SmsGatewayException extends Exception {

    public SmsGatewayException() {
        super();
    }

    public SmsGatewayException(String message) {
        super(message);
    }

    public SmsGatewayException(String message, Throwable cause) {
        super(message, cause);
    }
}
