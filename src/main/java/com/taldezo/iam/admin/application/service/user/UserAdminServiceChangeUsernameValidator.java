/*
 * Validates a proposed new username by combining the configured username rules with a lookup in
 * the user store. Both checks always run and their errors are merged, so a name can fail for its
 * format and for a collision at the same time.
 */
package com.taldezo.iam.admin.application.service.user;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;

import jakarta.inject.Inject;

public class UserAdminServiceChangeUsernameValidator implements Validator<String> {

    private final UserStore userStore;
    private final Validator<String> usernameValidator;

    @Inject
    public UserAdminServiceChangeUsernameValidator(UserStore userStore, Validator<String> usernameValidator) {
        this.userStore = userStore;
        this.usernameValidator = usernameValidator;
    }

    @Override
    public ValidationResult validate(String username) {
        ValidationResult result = ValidationResult.valid();
        result.mergeWith(validateUsername(username));
        result.mergeWith(verifyUniqueness(username));
        return result;
    }

    private ValidationResult validateUsername(String username) {
        return usernameValidator.validate(username);
    }

    private ValidationResult verifyUniqueness(String username) {
        // Any existing user with this identity counts as a clash, and the error is reported under
        // the field "newUsername".
        if (userStore.findByIdentity(username).isPresent()) {
            return ValidationResult.singleError("newUsername", GenericError.NOT_UNIQUE);
        }
        return ValidationResult.valid();
    }

}
