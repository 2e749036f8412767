/*
 * Configures a predicate that is true for locked users, optionally restricted by a grace period
 * after locking and by a pattern the lock reason must match. At configuration time a static
 * validator checks that the grace period, if present, is a valid duration. getLogic then wraps
 * each setting in an Optional, with null becoming empty, and passes them to the
 * UserLockedPredicate builder.
 */
package com.taldezo.iam.common.application.configuration.user;

import com.taldezo.iam.common.domain.model.user.PersistentUserPredicate;
import com.taldezo.iam.common.domain.model.user.UserLockedPredicate;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Defines the object that is responsible for configuring the UserLockedPredicate.
 */
@Plugin(
        description =
                "Returns true for users who are locked.\n" +
                "If configured, the lock date must lie outside the grace period and the lock reason must match the pattern.\n"
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserLockedPredicateConfig implements PersistentUserPredicateConfig {

    /**
     * Kept as raw text such as "1d 12h" and only converted to a duration inside getLogic; null
     * means the grace period is not applied.
     */
    @StringProperty(
        description =
            "The grace period during which the predicate remains false after a user is locked.\n" +
            "If not configured, the grace period is ignored.\n" +
            "If configured but no lock date is set on the user (i.e. the corresponding database field is null), the " +
            "predicate returns false.\n",
        exampleValues = { "90d", "1d 12h" },
        optional = true
    )
    String lockedGracePeriod;
    /**
     * Must equal the name of the lockedGracePeriod field, because the validator looks the value up
     * in the raw configuration by this name; renaming the field without this constant would make
     * validation check nothing.
     */
    private static final String LOCK_DURATION_GRACE_PERIOD_FIELD = "lockedGracePeriod";

    /**
     * Null means the lock reason is not checked; getLogic turns it into an empty Optional.
     */
    @RegexProperty(
        description =
            "The lock reason must match this regular expression.\n" +
            "If not configured, the lock reason is not checked.\n" +
            "If configured but no lock reason is set on the user (i.e. the corresponding database field is null), the " +
            "predicate returns false.\n" +
            "The following are the most frequent lock reasons:\n" +
            "<ul>\n" +
            "  <li>LockReason.TooManyLoginFailed</li>\n" +
            "  <li>LockReason.InitialPasswordExpired</li>\n" +
            "  <li>LockReason.MaxWrongOldPassword</li>\n" +
            "  <li>LockReason.InitiatedByUser</li>\n" +
            "  <li>LockReason.InitiatedByAdmin</li>\n" +
            "</ul>\n" +
            "<p>\n" +
            "Note: Additional custom lock reasons may be present, depending on the IAM configuration.\n" +
            "</p>\n",
        exampleValues = { "LockReason\\.TooManyLoginFailed", "LockReason.*" },
        optional = true)
    Pattern lockReasonPattern;

    /**
     * Static so the framework can check the raw configuration before this object is built,
     * rejecting a bad duration text early instead of at getLogic.
     */
    @ConfigurationValidator
    public static void checkLockDurationGracePeriod(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment)
            throws ConfigurationException {
        // Validates the grace period only when it is set, so an absent value passes and later
        // becomes an empty Optional.
        DurationValidator.validateDurationFieldIfSet(
                config, LOCK_DURATION_GRACE_PERIOD_FIELD, env, context);
    }

    /**
     * Builds a new predicate on every call and parses the grace period text again each time, so
     * changes to the fields show up in the next result.
     */
    @Override
    public PersistentUserPredicate getLogic() {
        // For example, "90d" is parsed by DurationParser into a duration wrapped in an Optional,
        // while a null grace period or a null pattern each become Optional.empty.
        return UserLockedPredicate.builder()
            .lockedGracePeriod(
                Optional.ofNullable(lockedGracePeriod).map(duration -> new DurationParser(duration).getDuration()))
            .lockReasonPattern(Optional.ofNullable(lockReasonPattern))
            .build();
    }
}
