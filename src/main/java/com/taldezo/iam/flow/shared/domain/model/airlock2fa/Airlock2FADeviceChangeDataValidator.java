/*
 * Checks an edited device display name in two stages: format first, then, only if the uniqueness
 * flag is set, whether another device of the user already has that name. It stops at the first
 * failure, so a badly formatted name never triggers the device lookup. Both errors are reported
 * under the configured field name.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;

import java.util.function.Supplier;

import lombok.Builder;
import lombok.NonNull;

@Builder
public class Airlock2FADeviceChangeDataValidator implements Validator<Airlock2FADeviceEditData> {

    @NonNull
    private final String displayNameField;
    /**
     * When false, only the format check runs and the supplier is never called.
     */
    private final boolean ensureUniqueDisplayNames;
    /**
     * Invoked only when the uniqueness check runs, and again on every such validation.
     */
    @NonNull
    private final Supplier<Airlock2FAUserInformation> userInformation;


    @Override
    public ValidationResult validate(Airlock2FADeviceEditData deviceEdit) {
        return validateDisplayNameChange(deviceEdit);
    }

    private ValidationResult validateDisplayNameChange(Airlock2FADeviceEditData deviceEdit) {
        if (!Airlock2FADisplayName.isValid(deviceEdit.getDisplayName())) {
            return ValidationResult.invalid(ValidatorError.validatorError(displayNameField, GenericError.WRONG_FORMAT));
        }
        if (ensureUniqueDisplayNames && isDisplayNameAlreadyUsed(deviceEdit)) {
            return ValidationResult.invalid(ValidatorError.validatorError(displayNameField, GenericError.NOT_UNIQUE));
        }
        return ValidationResult.valid();
    }

    private boolean isDisplayNameAlreadyUsed(Airlock2FADeviceEditData deviceEdit) {
        // The edited device is skipped by id, so keeping its own name is no conflict; names match
        // after trimming both sides, ignoring case, e.g. " Phone " clashes with "phone".
        return userInformation.get().getDevices().stream()
                .filter(d -> !d.getId().equals(deviceEdit.getDeviceId()))
                .map(Airlock2FADeviceInformation::getDisplayName)
                .map(Airlock2FADisplayName::getValue)
                .map(String::trim)
                .anyMatch(existingName -> deviceEdit.getDisplayName().trim().equalsIgnoreCase(existingName));
    }

}
