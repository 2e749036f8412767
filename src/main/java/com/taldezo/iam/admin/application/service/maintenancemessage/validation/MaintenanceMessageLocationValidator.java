/*
 * Checks a maintenance message's optional location against a configured list of supported
 * locations and reports one INVALID_VALUE error on the "location" field when it does not fit. An
 * empty list means locations are not in use, so only messages without a location pass.
 */
package com.taldezo.iam.admin.application.service.maintenancemessage.validation;

import com.taldezo.iam.admin.domain.model.maintenancemessage.MaintenanceMessage;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.singleError;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;

@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MaintenanceMessageLocationValidator implements Validator<MaintenanceMessage> {
    /**
     * Supplied through the builder; whether it is empty decides which rule isSupportedLocation
     * applies.
     */
    List<String> supportedLocations;

    @Override
    public ValidationResult validate(MaintenanceMessage mm) {
        if (!isSupportedLocation(mm.getLocation())) {
            return singleError("location", GenericError.INVALID_VALUE);
        }
        return valid();
    }

    private boolean isSupportedLocation(Optional<String> location) {
        // With locations configured, an absent location becomes contains(null), so it passes only
        // if the list holds null; e.g. list ["a","b"] rejects "c" and an empty location.
        if (!supportedLocations.isEmpty()) {
            return supportedLocations.contains(location.orElse(null));
        } else {
            // With no configured locations, any given location is rejected, e.g. "a" fails while
            // an empty Optional passes.
            return !location.isPresent();
        }
    }
}
