/*
 * Checks that the id in a JSON:API request document's data matches a session ID supplied
 * separately, returning a ValidationResult that points at /data/id when it does not.
 */
package com.taldezo.iam.oauth2.infrastructure.validation;

import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

public final class OAuth2SessionIdValidator {

    public static ValidationResult validateSessionId(String sessionId, RequestDocument<?> requestDocument) {
        // A missing id is reported as REQUIRED before any comparison, which also keeps the equals
        // call below from running on null.
        if (requestDocument.getData().getId() == null) {
            return ValidationResult.singleError("/data/id", GenericError.REQUIRED);
        }
        // Any differing value, for example data id "a" against session "b", is a CONFLICT; a null
        // sessionId with an id present also lands here, because equals returns false.
        if (!requestDocument.getData().getId().equals(sessionId)) {
            return ValidationResult.singleError("/data/id", GenericError.CONFLICT);
        }
        return ValidationResult.valid();
    }

    private OAuth2SessionIdValidator() {
        throw new AssertionError();
    }
}
