/*
 * Holds the settings of a condition keyed on a target auth method, a hint period and a same-method
 * flag. A static validator checks the hint period's duration format in the raw configuration when
 * it is set. After activation, parseHintPeriodDuration converts the text into a Duration.
 * SimpleMigrationSelectionOptionConfig builds this class through its builder and reuses its
 * default hint period constant.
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

@Getter
@NoArgsConstructor
@Plugin(displayName = NextAuthMethodBasedMigrationConditionConfig.MIGRATION_CONDITION_DISPLAY_NAME, description =
        "Condition that is fulfilled if the configured \"Target Auth Method\" matches the user's next " +
                "authentication method and the current date is within or after the migration hint period.")
public final class NextAuthMethodBasedMigrationConditionConfig implements FlowConditionConfig {

    /**
     * Also serves as the hint period default in SimpleMigrationSelectionOptionConfig, so both
     * plugins fall back to the same value.
     */
    public static final String DEFAULT_HINT_PERIOD = "10d";
    public static final String MIGRATION_CONDITION_DISPLAY_NAME = "Next Authentication Method-based Migration Condition";

    @StringProperty(description =
            "Expected value of the next auth method field on the user for this condition to be fulfilled.",
            suggestedValues = {"MTAN", "CRONTO", "DEVICE_TOKEN", "MATRIX"},
            optional = false)
    private String targetAuthMethod;

    @StringProperty(description = """
            Ask the user to migrate during this period before the migration becomes mandatory.
            Any immediate period (e.g. 0d) leads to the users always being forced to migrate at the migration date
            and the migration hint page never being displayed before.
            <p/>To always show the migration hint page as soon as a migration date is set for a user, set this property to a very high value.<p/>
            Notice that this setting has no effect if the user has a "Next Auth Method" but no migration date set;
            in this case the user is always displayed the migration hint page and never forced to migrate.
            <p>The duration must be specified in the format "(d)ays (h)ours (m)inutes (s)econds" e.g. "2d 4h 10m 5s" (any part can be omitted).</p>""",
            displayName = "Hint Period",
            defaultValue = DEFAULT_HINT_PERIOD,
            exampleValues = {"7d", "30d", "14d 6h 30m"},
            optional = true)
    private String hintPeriod;

    private static final String HINT_PERIOD_PROPERTY = "hintPeriod";
    /**
     * Null until parseHintPeriodDuration runs; builder-created instances carry no parsed duration
     * before activation.
     */
    private Duration hintPeriodDuration;

    @BooleanProperty(description = "Defines whether the migration to the same authentication method the user already has is allowed.",
                     defaultValue = "true",
                     optional = true)
    private boolean migrationToSameAuthMethodAllowed;

    /**
     * Lombok still generates a public static builder() for this private constructor. Only the
     * three properties are set here.
     */
    @Builder
    private NextAuthMethodBasedMigrationConditionConfig(String targetAuthMethod, String hintPeriod,
                                                        boolean migrationToSameAuthMethodAllowed) {
        this.targetAuthMethod = targetAuthMethod;
        this.hintPeriod = hintPeriod;
        this.migrationToSameAuthMethodAllowed = migrationToSameAuthMethodAllowed;
    }

    @ConfigurationValidator
    public static void validateHintPeriodDuration(PluginConfiguration config,
                                                  ConfigurationEnvironment env,
                                                  ConfigurationContext context,
                                                  Environment valEnv) throws ConfigurationException {
        // Checks the format only when hintPeriod is set; an unset value passes.
        DurationValidator.validateDurationFieldIfSet(config, HINT_PERIOD_PROPERTY, env, context);
    }

    @AfterConfigActivation
    void parseHintPeriodDuration() {
        // Parses the raw hintPeriod text, so the result reflects whatever value the property holds
        // at activation.
        hintPeriodDuration = new DurationParser(hintPeriod).getDuration();
    }
}
