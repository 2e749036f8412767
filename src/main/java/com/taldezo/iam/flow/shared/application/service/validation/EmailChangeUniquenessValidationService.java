/*
 * Checks that the email address a user is changing to is not already held by another user, acting
 * as a uniqueness validator in flows. The pending address comes from the injected change
 * description, and the user attribute it is compared on is named in the settings. A clash yields a
 * not-unique error reported on that attribute name.
 */
package com.taldezo.iam.flow.shared.application.service.validation;

import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.invalid;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;
import static com.taldezo.iam.base.api.domain.model.validation.ValidatorError.validatorError;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessService;
import com.taldezo.iam.flow.shared.api.domain.model.validation.UniquenessValidationService;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailChangeDescription;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.Data;

public final class EmailChangeUniquenessValidationService implements UniquenessValidationService {

    private final EmailChangeUniquenessValidationServiceSettings settings;
    private final StringValueUniquenessService uniquenessService;
    private final EmailChangeDescription changeDescription;


    @Inject
    public EmailChangeUniquenessValidationService(
            EmailChangeUniquenessValidationServiceSettings settings,
            StringValueUniquenessService uniquenessService,
            EmailChangeDescription changeDescription) {
        this.settings = settings;
        this.uniquenessService = uniquenessService;
        this.changeDescription = changeDescription;
    }

    @Override
    public ValidationResult validateUniqueness(User user, ValidationMode mode) {
        // In this mode the check is skipped and the result is always valid.
        if (mode == ValidationMode.REPORT_CONSIDERING_STEALTH) {
            return valid();
        }
        if (isEmailAddressAttributeUnique(user)) {
            return valid();
        } else {
            return invalid(validatorError(settings.getUserAttributeName(), GenericError.NOT_UNIQUE));
        }
    }

    private boolean isEmailAddressAttributeUnique(User user) {
        // When no new address is pending there is nothing to clash with, so the attribute is
        // treated as unique.
        return changeDescription.getEmailAddress().map(change -> isAddressUnique(user, change)).orElse(true);
    }

    private boolean isAddressUnique(User user, EmailAddress change) {
        // Uniqueness is judged by the shared string value service for the configured attribute,
        // given the new address value and the user's name.
        return uniquenessService.attributeOfUserIsUnique(
                settings.getUserAttributeName(), change.value(), Optional.of(user.getName())
        );
    }

    @Data
    public static final class EmailChangeUniquenessValidationServiceSettings {
        private final String userAttributeName;
    }
}
