/*
 * Validates a maintenance message's validFrom and validTo by handing them, converted to instants,
 * to a shared DateRangeValidator configured with both ends mandatory. The class declares no
 * fields, so every instance, including the one from defaultValidator, behaves the same.
 */
package com.taldezo.iam.admin.application.service.maintenancemessage.validation;

import com.taldezo.iam.admin.domain.model.maintenancemessage.MaintenanceMessage;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.application.service.validation.DateRangeValidator;
import com.taldezo.iam.core.misc.util.DateRange;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

@Builder
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class MaintenanceMessageValidityDateValidator implements Validator<MaintenanceMessage> {
    @Override
    public ValidationResult validate(MaintenanceMessage mm) {
        // Built afresh on each call; the field names given here label the ends in any errors it
        // reports.
        DateRangeValidator dateRangeValidator =
                DateRangeValidator.builder()
                        .fromFieldName("validFrom")
                        .toFieldName("validTo")
                        .mandatoryFrom(true)
                        .mandatoryTo(true)
                        .build();

        // Dates.toInstant converts the message's dates so the range check compares instants.
        return dateRangeValidator.validate(DateRange.builder()
                .setFromInstant(Dates.toInstant(mm.getValidFrom()))
                .setToInstant(Dates.toInstant(mm.getValidTo()))
                .build());
    }

    /**
     * Equivalent to calling the builder with no settings, since there is nothing to configure.
     */
    public static MaintenanceMessageValidityDateValidator defaultValidator(){
        return MaintenanceMessageValidityDateValidator.builder().build();
    }
}
