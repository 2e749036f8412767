package com.taldezo.iam.core.misc.sms;

/**
 * Use to indicate that the given message id was not found.
 */
public class MessageIdNotFound extends SmsGatewayException {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 6920098308914049352L;

    public MessageIdNotFound() {
        super();
    }

    public MessageIdNotFound(String message) {
        super(message);
    }

    public MessageIdNotFound(String message, Throwable cause) {
        super(message, cause);
    }

}
