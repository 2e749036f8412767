// Stand-in for the unserved library com.vasco (secure messaging SDK): only the members that this project calls.
package com.vasco.message.exception;

/**
 * A message or one of its texts could not be built; the code tells why.
 */
public class SecureMessagingSDKException extends Exception {

    private final int errorCode;

    public SecureMessagingSDKException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
