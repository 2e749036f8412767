/*
 * Rejects a maintenance message whose translations use a language key outside the configured
 * supported languages, reporting INVALID_VALUE on the "translations" field. Only the map's keys
 * are checked, not the translated texts.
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
import java.util.Set;

import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.singleError;
import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;

@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MaintenanceMessageTranslationsValidator implements Validator<MaintenanceMessage> {
    /**
     * Supplied through the builder; with an empty list, any message that has at least one
     * translation fails.
     */
    List<String> supportedLanguages;

    @Override
    public ValidationResult validate(MaintenanceMessage mm) {
        // A message with no translations passes, because containsAll on an empty key set is true.
        if (!allLanguagesValid(mm.getTranslations().keySet())) {
            return singleError("translations", GenericError.INVALID_VALUE);
        }

        return valid();
    }

    private boolean allLanguagesValid(Set<String> languages) {

        // E.g. supported ["de","en"] with keys {"en","fr"} fails because "fr" is missing.
        return supportedLanguages.containsAll(languages);
    }
}
