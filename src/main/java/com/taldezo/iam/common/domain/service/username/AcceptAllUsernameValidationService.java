/*
 * Implements the username check by accepting every username, while refusing to describe its rules.
 */
package com.taldezo.iam.common.domain.service.username;

import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

public final class AcceptAllUsernameValidationService implements UsernameValidationService {

    @Override
    public boolean isValid(final ProvidedUsername username) {
        // Returns true for any input without reading the username.
        return true;
    }

    @Override
    public ValidationInfo getValidationInfo() {
        // No rule is available to describe, so any caller asking for validation info gets an
        // exception.
        throw new UnsupportedOperationException();
    }
}
