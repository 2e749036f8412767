/*
 * Violation exception for failures while handling an OAuth2 request; each constructor passes its
 * message, cause or both unchanged to ViolationException.
 */
package com.taldezo.iam.oauth2.domain.model.validation;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

public class OAuth2RequestHandlingException extends ViolationException {

    public OAuth2RequestHandlingException(String msg) {
        super(msg);
    }

    public OAuth2RequestHandlingException(Throwable cause) {
        super(cause);
    }

    public OAuth2RequestHandlingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
