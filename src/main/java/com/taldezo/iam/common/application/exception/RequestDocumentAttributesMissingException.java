/*
 * Defines a ViolationException raised when a request document carries no "attributes" member.
 */
package com.taldezo.iam.common.application.exception;

import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import java.util.Objects;

public class RequestDocumentAttributesMissingException extends ViolationException {

    /**
     * Throws NullPointerException for a null document and this exception when getDataAttributes
     * returns null; otherwise returns the attributes, so callers can use the result directly.
     */
    public static <T> T checkAttributesPresent(RequestDocument<T> requestDocument) {
        Objects.requireNonNull(requestDocument, "Request document must not be null");
        T attributes = requestDocument.getDataAttributes();
        if (attributes == null) {
            throw new RequestDocumentAttributesMissingException("Request document is missing \"attributes\"");
        }
        return attributes;
    }

    public RequestDocumentAttributesMissingException(final String message) {
        super(message);
    }
}
