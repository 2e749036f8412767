/*
 * Checks a bulk token migration request in a fixed order and returns only the first failure: an
 * empty user list, then too many target methods, then target methods the settings do not allow,
 * then a deadline already past. A request passing all four checks is valid.
 */
package com.taldezo.iam.admin.application.service.user.bulkchanges.token;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.user.bulkchanges.token.BulkTokenMigration;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory;
import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validates the input data for token migration of multiple users.
 *
 */
public class UserBulkTokenMigrationValidator implements Validator<BulkTokenMigration> {

    private final BulkTokenMigrationSettings settings;

    @Inject
    public UserBulkTokenMigrationValidator(BulkTokenMigrationSettings settings) {
        this.settings = settings;
    }

    @Override
    public ValidationResult validate(BulkTokenMigration migration) {
        if (migration.getUserIds().isEmpty()) {
            return ValidationResult.singleError("userIds", GenericError.REQUIRED);
        }
        // More than one target method is rejected only when the settings disallow it; with two
        // targets the error reports a limit of 1 and an actual length of 2.
        if (migration.getMigrateTo().size() > 1 && !settings.isEnableMultipleNextAuthMethods()) {
            return ValidationResult.invalid(ValidationErrorFactory.maxLengthError("migrateTo", 1, migration.getMigrateTo().size()));
        }

        // Holds each requested id missing from the allowed ids, e.g. requested {a, b} against
        // allowed {a} leaves {b}, which fails.
        Set<String> unknownAuthMethods = Sets.difference(migration.getMigrateTo(), availableNextAuthMethodIds());
        if (!unknownAuthMethods.isEmpty()) {
            return ValidationResult.singleError("migrateTo", GenericError.INVALID_VALUE);
        }

        if (isInPast(migration.getMigrateUntil())) {
            return ValidationResult.singleError("migrateUntil", GenericError.INVALID_VALUE);
        }

        return ValidationResult.valid();
    }

    /**
     * An absent deadline never counts as past; a present one is compared with the current local
     * date and time.
     */
    private boolean isInPast(Optional<Date> date) {
        if (date.isEmpty()) {
            return false;
        }
        return LocalDateHelper.toLocalDateTime(date.get()).isBefore(LocalDateTime.now());
    }

    /**
     * Maps each allowed method from the settings to its configured id string, so it can be
     * compared with the requested ids.
     */
    private Set<String> availableNextAuthMethodIds() {
        return settings.getAllowedNextAuthMethods().stream()
                .map(AuthenticationMethod::getConfiguredId)
                .map(AuthenticationMethods.AuthenticationMethodId::getId)
                .collect(Collectors.toSet());
    }
}
