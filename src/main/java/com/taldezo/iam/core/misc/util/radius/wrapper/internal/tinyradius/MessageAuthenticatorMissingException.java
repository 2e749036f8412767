package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

/**
 * Exception thrown when no `Message-Authenticator` is found in the response.
 */
public class MessageAuthenticatorMissingException extends ViolationException {

    /**
     * A separate type lets callers tell an absent Message-Authenticator from a wrong one.
     */
    public MessageAuthenticatorMissingException(String message) {
        super(message);
    }

}
