/*
 * Checks one proposed Vasco OTP assignment against a single device and the admin settings,
 * collecting every failed rule instead of stopping at the first. Each failure is logged at info
 * level with its reason and becomes a field error on deviceId, additionalInformation or comment.
 * The result is valid only when no rule fired.
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpAssignment;
import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.RequiredArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.taldezo.iam.base.api.domain.model.validation.GenericError.INVALID_VALUE;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.NOT_ADDABLE;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.REQUIRED;
import static com.taldezo.iam.base.api.domain.model.validation.ValidatorError.validatorError;
import static java.util.stream.Collectors.toSet;

@RequiredArgsConstructor
public class VascoOtpAssignmentValidator implements Validator<VascoOtpAssignment> {

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoOtpAssignmentValidator.class);

    private final VascoOtpDevice device;
    private final VascoOtpAdminSettings settings;


    @Override
    public ValidationResult validate(VascoOtpAssignment ass) {

        String userId = ass.getUserId();
        VascoOtpDeviceId deviceId = device.getDeviceId();

        List<ValidatorError> errors = new ArrayList<>();

        // The user being assigned is not counted, so assigning a device to someone who already
        // holds it passes; any other assignee blocks it when multi-user assignment is off.
        if (!settings.isAssignmentToMultipleUsersEnabled() && !otherAssignees(userId).isEmpty()) {
            logInvalidity(userId, deviceId, "Multiple user assignments are disallowed.");
            errors.add(validatorError("deviceId", NOT_ADDABLE));
        }

        // With no configured values, any additional info is rejected as not addable, and the value
        // check below fires too, since an empty list contains nothing, so the field gets both
        // errors.
        if (settings.getAvailableAdditionalInformation().isEmpty() && ass.hasAdditionalInfo()) {
            logInvalidity(userId, deviceId, "Assignment contains additional information.");
            errors.add(validatorError("additionalInformation", NOT_ADDABLE));
        }

        // Info is mandatory only when values are configured and empty info is not allowed; for
        // example, list [A] with empty disallowed and no info gives REQUIRED.
        if (settings.isAdditionalInformationMandatory() && !ass.hasAdditionalInfo()) {
            logInvalidity(userId, deviceId, "Assignment is missing mandatory additional information.");
            errors.add(validatorError("additionalInformation", REQUIRED));
        }

        // Membership is an exact string match, so an empty string passes only if it is itself in
        // the configured list.
        if (ass.hasAdditionalInfo() && !settings.getAvailableAdditionalInformation().contains(ass.getAdditionalInfo().get())) {
            logInvalidity(userId, deviceId, "Assignment contains additional information with disallowed value.");
            errors.add(validatorError("additionalInformation", INVALID_VALUE));
        }

        if (!settings.isCommentEnabled() && ass.hasComment()) {
            logInvalidity(userId, deviceId, "Assignment contains comment.");
            errors.add(validatorError("comment", NOT_ADDABLE));
        }

        // A comment is required only when comments are enabled, so this never fires together with
        // the NOT_ADDABLE check above.
        if (settings.isCommentMandatory() && !ass.hasComment()) {
            logInvalidity(userId, deviceId, "Assignment is missing mandatory comment.");
            errors.add(validatorError("comment", REQUIRED));
        }

        return errors.isEmpty() ? ValidationResult.valid() : ValidationResult.invalid(errors);
    }


    /**
     * Distinct user IDs from the device's existing assignments, excluding the given user.
     */
    private Set<String> otherAssignees(String userId) {
        return device.getAssignedUsers().stream()
                .map(VascoOtpAssignment::getUserId)
                .filter(id -> !id.equals(userId))
                .collect(toSet());
    }


    private static void logInvalidity(String userId, VascoOtpDeviceId deviceId, String reason) {
        LOG.info(String.format("Vasco OTP device '%s' cannot be assigned to user '%s': %s",
                               deviceId.asString(), userId, reason));
    }
}
