// Stand-in for the unserved library com.vasco (push notification server SDK): only the members that this project calls.
package com.vasco.digipass.sdk.utils.notification.server.exceptions;

/**
 * A push notification could not be prepared or delivered; the error code is the HTTP status of the
 * push service, or 0 when no answer came.
 */
public class NotificationSDKServerException extends Exception {

    private final int errorCode;

    public NotificationSDKServerException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
