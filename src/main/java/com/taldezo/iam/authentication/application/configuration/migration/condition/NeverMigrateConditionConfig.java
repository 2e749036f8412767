/*
 * Holds the settings of a "never migrate" condition: a boolean switch and an optional period given
 * as text. A static validator checks the period's duration format in the raw configuration, but
 * only when the property is set. After activation, parseNeverMigrateDuration turns the text into
 * an Optional duration. Lombok getters expose every field, including the parsed one, which is null
 * rather than empty until activation has run.
 */
package com.taldezo.iam.authentication.application.configuration.migration.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.Optional;

@NoArgsConstructor
@Getter
@Plugin(description = """
        Flow migration condition that is fulfilled if:
        <ul><li>the user has no migration date set and the feature "Never Migrate" is enabled.</li>
        <li>the features "Never Migrate" and "Never Migrate with to Date" are enabled and the
        migration date is within or after the "Never Migrate Period Days".</li></ul>""",
        displayName = "Never Migrate Possible")
public final class NeverMigrateConditionConfig implements FlowConditionConfig {

    @BooleanProperty(
            description = """
                    Enables the feature "Never Migrate" even if there is a migration date set for the corresponding user.
                    <p>Whether it is possible to "Never Migrate" depends on whether or not a migration date is set and whether
                    the authentication is happening during the "Never Migrate Period" (if set at all).</p>""",
            defaultValue = "false",
            optional = true,
            displayName = "Enable \"Never Migrate\" Despite Migration Date")
    private boolean neverMigratePossibleWithToDate;

    @StringProperty(
            description = """
                    <p>Defines the period before the migration date in which the feature "Never Migrate" is active.</p>
                    Prerequisites for this property to take effect:
                    <ul><li>A migration date must be set.</li>
                    <li>The "Never Migrate" feature must be enabled.</li>
                    <li>The feature "Never Migrate Despite Migration Date" must be enabled.</li>
                    <li>A "Hint Period" must be specified.</li></ul>
                    <p>If this property is not set, the feature "Never Migrate" is possible during and after the entire "Hint Period" if the"Never Migrate" feature is enabled.</p>
                    <p>The value of this property must be smaller or equal "Hint Period Days".</p>
                    <p>The duration must be specified in the format "(d)ays (h)ours (m)inutes (s)econds" e.g. "2d 4h 10m 5s" (any part can be omitted).</p>""",
            exampleValues = {"7d", "30d", "14d 6h 30m"},
            optional = true,
            displayName = "Never Migrate Period")
    private String  neverMigratePeriod;

    /**
     * Equals the field name, so the validator checks exactly this property.
     */
    private static final String NEVER_MIGRATE_PERIOD_PROPERTY = "neverMigratePeriod";
    /**
     * Null before activation; after activation it is empty when no period is configured and holds
     * the parsed duration otherwise.
     */
    private Optional<Duration> neverMigratePeriodDuration;

    /**
     * Lombok still generates a public static builder() for this private constructor. Only the two
     * properties are set; the parsed duration waits for activation.
     */
    @Builder
    private NeverMigrateConditionConfig(boolean neverMigratePossibleWithToDate, String neverMigratePeriod) {
        this.neverMigratePossibleWithToDate = neverMigratePossibleWithToDate;
        this.neverMigratePeriod = neverMigratePeriod;
    }

    @ConfigurationValidator
    public static void validateNeverMigratePeriodDuration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        DurationValidator.validateDurationFieldIfSet(config, NEVER_MIGRATE_PERIOD_PROPERTY, env, context);
    }

    @AfterConfigActivation
    void parseNeverMigrateDuration() {
        // A null period yields Optional.empty() without calling the parser, while a value such as
        // "7d" is parsed by DurationParser and wrapped. A period that passes the validator should
        // therefore parse here.
        neverMigratePeriodDuration = Optional.ofNullable(neverMigratePeriod).map(d -> new DurationParser(d).getDuration());
    }
}
