/*
 * Turns a short migration-option configuration into what a migration selection option hands out: a
 * step sequence, a condition and a parsed hint duration. The configuration has a target auth
 * method, an optional hint period and a list of credential steps. Two static validators check the
 * raw configuration. One rejects a manually listed Complete Migration Step, and the other checks
 * the hint period format. After activation, initialize derives every computed field from the three
 * property fields. Until it has run, getCondition, getFlowStepSequence and getHintPeriodDuration
 * return null.
 */
package com.taldezo.iam.authentication.application.configuration.migration;

import com.taldezo.iam.authentication.application.configuration.migration.condition.NextAuthMethodBasedMigrationConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Plugin(description = """
        <p>Simplified configuration of a migration subflow.</p>\
        <p>Essentially equivalent to an "Advanced Migration Selection Option" with a "Next Authentication \
        Method-based Migration Condition" condition and an implicit "Complete Migration Step" as the last step. Only the \
        credential activation step needs to be configured.</p>""")
@NoArgsConstructor
public final class SimpleMigrationSelectionOptionConfig implements MigrationSelectionOptionConfig {

    @StringProperty(description = """
            Target authentication method of this migration. This is used as follows:<ul>\
            <li>As ID in the list of available options (for <tt>POST /&lt;loginapp-uri&gt;/rest/public/authentication/migration/options/retrieve\
            </tt> and <tt>POST /&lt;loginapp-uri&gt;/rest/public/authentication/migration/options/&lt;id&gt;/select</tt>)</li>\
            <li>As the "Target Auth Method" in the automatically generated "Next Authentication Method-based Migration Condition" condition\
            </li>\
            <li>As the "Target Auth Method" in the automatically generated "Complete Migration Step"</li></ul>""",
            suggestedValues = {"AIRLOCK_2FA", "MTAN", "CRONTO", "FIDO", "DEVICE_TOKEN", "MATRIX", "OATH_OTP"},
            validationRegex = "[A-Za-z0-9_-]+", optional = false)
    private String targetAuthMethod;
    public static final String TARGET_AUTH_METHOD_PROPERTY = "targetAuthMethod";

    @StringProperty(description = """
            <p>Ask the user to migrate during this period before the migration becomes mandatory. Any immediate period \
            (e.g. 0d) leads to the users always being forced to migrate at the migration date and the users not being \
            asked to migrate before the migration date. </p> <p>To always ask the user to migrate as soon as a migration \
            date is set for the user, set this property to a very high value. This setting has no effect if the user has \
            a "Next Auth Method" but no migration date set; in this case the user is always asked to migrate and never \
            forced to migrate.</p><p>This property is used to configure the hint period in the automatically created \
            "Next Authentication Method-based Migration Condition" condition.</p><p>The duration must be specified in the \
            format "(d)ays (h)ours (m)inutes (s)econds" e.g. "2d 4h 10m 5s" (any part can be omitted).</p>""",
            displayName = HINT_PERIOD_DISPLAY_NAME,
            defaultValue = NextAuthMethodBasedMigrationConditionConfig.DEFAULT_HINT_PERIOD, optional = true,
            exampleValues = {"7d", "30d", "14d 6h 30m"})
    @Getter
    private String hintPeriod;
    static final String HINT_PERIOD_DISPLAY_NAME = "Hint Period";
    private static final String HINT_PERIOD_PROPERTY = "hintPeriod";

    /**
     * Set only by initializeCondition, so it is null until initialize has run.
     */
    private FlowConditionConfig initializedCondition;

    private void initializeCondition() {
        // The generated condition copies the target method and the raw hint period text and always
        // allows migrating to the method the user already has. The flag must be set here, because
        // a Lombok builder leaves an unset boolean false, unlike the property's default of true.
        initializedCondition = PluginPropertyBuilderInitializer.builder(
                        NextAuthMethodBasedMigrationConditionConfig.NextAuthMethodBasedMigrationConditionConfigBuilder.class)
                .targetAuthMethod(targetAuthMethod)
                .hintPeriod(hintPeriod)
                .migrationToSameAuthMethodAllowed(true)
                .build();
    }

    @Override
    public FlowConditionConfig getCondition() {
        return initializedCondition;
    }

    /**
     * The option's name is its target auth method, so two options with the same target report the
     * same name.
     */
    public String getName() {
        return targetAuthMethod;
    }

    @PluginListProperty(description = """
            Steps of this subflow. A "Complete Migration Step" is always automatically configured and added to \
            the end of this step sequence.""", optional = false)
    @Getter
    private List<StepConfigForAuthenticationFlows> steps;
    public static final String STEPS_PROPERTY = "steps";
    /**
     * The configured steps followed by exactly one generated Complete Migration Step, built in
     * initialize.
     */
    @Getter
    private FlowStepSequence flowStepSequence;

    /**
     * Runs after configuration activation. Each of the three calls reads only the property fields
     * and none uses another's result, so their order does not affect the outcome.
     */
    @AfterConfigActivation
    void initialize() {
        flowStepSequence = initializeFlowStepSequence();
        parseHintPeriodDuration();
        initializeCondition();
    }

    private FlowStepSequence initializeFlowStepSequence() {
        // The list is copied before appending, because a list from the Lombok @Singular builder is
        // immutable and add would throw; the copy also leaves the configured steps untouched. For
        // steps [A, B], the sequence becomes [A, B, CompleteMigration(targetAuthMethod)]. The
        // constructor throws if steps is null.
        List<FlowStepConfig> allSteps = new ArrayList<>(steps);
        allSteps.add(createDefaultCompleteMigrationStep());

        return new FlowStepSequence(allSteps);
    }

    /**
     * The generated step is given only the target auth method, which matches the one used for the
     * generated condition.
     */
    private FlowStepConfig createDefaultCompleteMigrationStep() {
        return PluginPropertyBuilderInitializer.builder(CompleteMigrationStepConfig.CompleteMigrationStepConfigBuilder.class)
                .targetAuthMethod(targetAuthMethod)
                .build();
    }

    /**
     * Sets only the three properties; every derived field stays null until initialize runs.
     */
    @Builder
    public SimpleMigrationSelectionOptionConfig(String targetAuthMethod, String hintPeriod,
                                                @Singular List<StepConfigForAuthenticationFlows> steps) {
        this.targetAuthMethod = targetAuthMethod;
        this.hintPeriod = hintPeriod;
        this.steps = steps;
    }

    @ConfigurationValidator
    static void validateCompleteMigrationNotInSteps(PluginConfiguration config, ConfigurationEnvironment env,
                                                    ConfigurationContext context, Environment valEnv)
            throws ConfigurationException {

        // Reads the effective list value for the steps property and skips null entries. It then
        // compares each entry's plugin class name with the fully qualified name of
        // CompleteMigrationStepConfig. For example, [SomeStep, CompleteMigrationStepConfig]
        // matches, and rejecting it prevents initialize from appending a second Complete Migration
        // Step.
        boolean completeMigrationStepConfigured = PluginListPropertyValueReader.effectivePluginListPropertyValue(config,
                STEPS_PROPERTY, env, context)
                .stream()
                .filter(Objects::nonNull)
                .map(PluginConfiguration::getPluginClassName)
                .anyMatch(clazz -> CompleteMigrationStepConfig.class.getName().equals(clazz));

        if (completeMigrationStepConfigured) {
            throw new PropertyConstraintViolationException(STEPS_PROPERTY, config, env, context, "A \"Complete " +
                    "Migration Step\" is automatically added to the step sequence. If it needs to be configured " +
                    "manually, use an \"Advanced Migration Selection Option\" instead.");
        }
    }

    @ConfigurationValidator
    public static void validateHintPeriodDuration(PluginConfiguration config, ConfigurationEnvironment env,
                                                  ConfigurationContext context, Environment valEnv)
            throws ConfigurationException {
        // Checks the duration format only when the property is set; an unset hint period passes
        // this check.
        DurationValidator.validateDurationFieldIfSet(config, HINT_PERIOD_PROPERTY, env, context);
    }

    @Getter
    private Duration hintPeriodDuration;

    private void parseHintPeriodDuration() {
        hintPeriodDuration = new DurationParser(hintPeriod).getDuration();
    }
}
