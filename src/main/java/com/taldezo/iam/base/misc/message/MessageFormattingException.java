package com.taldezo.iam.base.misc.message;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

/**
 * Base exception for all exceptions related to formatting exceptions.
 */
public class MessageFormattingException extends FailureException {

    public MessageFormattingException(final String message) {
        super(message);
    }

}
