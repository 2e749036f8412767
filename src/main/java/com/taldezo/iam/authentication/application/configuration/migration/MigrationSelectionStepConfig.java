/*
 * Configures a migration selection step that offers admin-defined migration options plus two
 * built-in ones, "Never Migrate" and "Skip Migration". The static validators read raw plugin
 * configurations and reject inconsistent settings before any instance is used. After activation,
 * initializeOptions parses the period, builds the default never-migrate condition, appends the
 * built-in options to the configured ones and maps each option to its step sequence. getOptions
 * and getSubFlowForOption read that map, so they depend on initializeOptions having run first;
 * before that, initializedOptions is still null.
 */
package com.taldezo.iam.authentication.application.configuration.migration;

import com.taldezo.iam.authentication.application.configuration.migration.condition.NeverMigrateConditionConfig;
import com.taldezo.iam.authentication.application.configuration.migration.condition.SkipMigrationConditionConfig;
import com.taldezo.iam.authentication.domain.model.migration.MigrationSelectionStep;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.CommonSelectionOptionConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.SelectionFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.application.configuration.selection.step.InitializedSelectionOptions;
import com.taldezo.iam.flow.shared.application.configuration.step.NoOperationStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationParser;
import com.taldezo.iam.plugin.framework.domain.service.validation.DurationValidator;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Singular;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

/**
 * Selection between different migration subflows depending on configurable options.
 */
@Plugin(
        description = "Selection between different migration subflows depending on configurable options.",
        displayName = MigrationSelectionStepConfig.MIGRATION_SELECTION_STEP_DISPLAY_NAME)
@Groups(openGroups = "Basic Settings")
@RequiredArgsConstructor
@Getter
@NextActions(MigrationSelectionStep.MigrationStepActions.class)
public final class MigrationSelectionStepConfig extends AbstractInteractiveFlowStepConfig implements
        SelectionFlowStepConfig,
        StepConfigForAuthenticationFlows {

    public static final String MIGRATION_SELECTION_STEP_DISPLAY_NAME = "Migration Selection Step";

    private static final String NEVER_MIGRATE_SETTINGS = "Never Migrate Settings";
    /**
     * Group identifier used only by customSkipMigrationSteps.
     */
    private static final String SKIP_MIGRATION_SETTINGS = "Skip Migration Settings";
    /**
     * Option name given to the built-in never-migrate option that initializeOptions appends when
     * neverMigratePossible is true.
     */
    public static final String NEVER_MIGRATE = "NEVER_MIGRATE";
    /**
     * Option name given to the built-in skip option, which initializeOptions always appends last.
     */
    public static final String SKIP_MIGRATION = "SKIP_MIGRATION";

    /**
     * Fallback for createNeverMigrateStep when no custom steps are set. It is built once when the
     * class loads and shared by every instance as an immutable single-element list.
     */
    private static final List<StepConfigForAuthenticationFlows> NEVER_MIGRATE_STEPS = List
            .of(PluginPropertyBuilderInitializer.builder(NeverMigrateStepConfig.NeverMigrateStepConfigBuilder.class).build());
    /**
     * Fallback for createSkipMigrationSteps when no custom skip steps are set. Like
     * NEVER_MIGRATE_STEPS, it is a shared immutable single-element list.
     */
    private static final List<StepConfigForAuthenticationFlows> NO_OPERATION_STEPS = List
            .of(PluginPropertyBuilderInitializer
                    .builder(NoOperationStepConfig.NoOperationStepConfigBuilder.class)
                    .build());

    /**
     * Condition that determines if the "Never Migrate" option is available.
     * Is initialized from runtime properties after plugin activation.
     */
    @Getter(value = AccessLevel.PUBLIC)
    private FlowConditionConfig initializedDefaultFlowCondition;

    /**
     * All available options for this migration selection. For each option, a condition can be configured that
     * determines if it is available in a specific situation and for a particular user.
     * If no option is available the step fails.
     */
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginListProperty(optional = false, minElements = 1, displayName = "Available options", description = ""
            + "All available options for this migration selection. "
            + "For each option, a condition can be configured that determines if it is available "
            + "in a specific situation and for a particular user. "
            + "If no option is available the step fails.")
    private List<MigrationSelectionOptionConfig> availableOptions;

    /**
     * Enables the feature "Never Migrate" allowing the user to permanently reject the migration.
     */
    @BooleanProperty(optional = true, defaultValue = "false", displayName = NEVER_MIGRATE_POSSIBLE_DISPLAY_NAME, description = ""
            + "Activate the feature \"Never Migrate\" allowing the user to permanently reject the migration."
            + "<p>If this property is enabled, it is possible for a user to reject the migration if:"
            + "<ul>"
            + "<li>No migration date is set for the user <i>OR</i></li>"
            + "<li>A migration date is set and the property \"Allow 'Never Migrate' Despite Migration Date\" is "
            + "enabled.</li>"
            + "</ul>"
            + "</p>")
    @GroupProperty(groupIdentifier = NEVER_MIGRATE_SETTINGS)
    private boolean neverMigratePossible;

    /**
     * Lookup key the validators pass to the value readers and to the exceptions they raise. It is
     * spelled like the field it names.
     */
    public static final String NEVER_MIGRATE_POSSIBLE_PROPERTY = "neverMigratePossible";
    /**
     * Used both in the field's annotation and in validator error messages, so the message shows
     * the same name the admin sees.
     */
    private static final String NEVER_MIGRATE_POSSIBLE_DISPLAY_NAME = "Never Migrate Possible";
    /**
     * Enables the "Never Migrate" feature even if there is a migration date set for the corresponding user.
     */
    @BooleanProperty(optional = true, defaultValue = "false", displayName = NEVER_MIGRATE_POSSIBLE_WITH_TO_DATE_DISPLAY_NAME, description = ""
            + "Enables the feature \"Never Migrate\" even if there is a migration date set for the corresponding user."
            + "<p>"
            + "Whether it is possible to \"Never Migrate\" depends on whether or not a migration date is set and "
            + "whether the authentication is happening during the \"Never Migrate Period\" (if set at all)."
            + "</p>")
    @GroupProperty(groupIdentifier = NEVER_MIGRATE_SETTINGS)
    private boolean neverMigratePossibleWithToDate;
    /**
     * Lookup key for neverMigratePossibleWithToDate, used by validateNeverMigrateSettings and as
     * the culprit property in one of its errors.
     */
    public static final String NEVER_MIGRATE_POSSIBLE_WITH_TO_DATE_PROPERTY = "neverMigratePossibleWithToDate";
    /**
     * Display name shared by the annotation and the messages built in
     * validateNeverMigrateSettings.
     */
    public static final String NEVER_MIGRATE_POSSIBLE_WITH_TO_DATE_DISPLAY_NAME = "Never Migrate Possible Despite "
            + "Migration Date";

    /**
     * Defines the period before the migration date in which the feature "Never Migrate" is active.
     */
    @StringProperty(optional = true, exampleValues = { "7d", "30d", "14d 6h 30m" }, displayName = "Never Migrate Period", description = ""
            + "<p>Defines the period before the migration date in which the feature \"Never Migrate\" is active.</p>"
            + "Prerequisites for this property to take effect:"
            + "<ul>"
            + "<li>A migration date must be set for the user.</li>"
            + "<li>\"Never Migrate Possible\" must be enabled.</li>"
            + "<li>\"Never Migrate Possible Despite Migration Date\" must be enabled.</li>"
            + "<li>At least one available option must define a \"Hint Period\" greater or equal to this property.</li>"
            + "</ul>"
            + "<p>If this property is not set, the feature \"Never Migrate\" is possible (if enabled) during and after "
            + "the entire \"Hint Period\".</p>"
            + "<p>The duration must be specified in the format \"(d)ays (h)ours (m)inutes (s)econds\" e.g. \"2d 4h 10m "
            + "5s\" (any part can be omitted).</p>")
    @GroupProperty(groupIdentifier = NEVER_MIGRATE_SETTINGS)
    private String neverMigratePeriod;
    /**
     * Read by both validateNeverMigrationPeriodDuration and validateNeverMigrateSettings under
     * this key.
     */
    public static final String NEVER_MIGRATE_PERIOD_PROPERTY = "neverMigratePeriod";

    /**
     * If the "Never Migrate Period" property is set this Optional contains the corresponding duration.
     */
    @Getter(value = AccessLevel.PUBLIC)
    private Optional<Duration> neverMigratePeriodDuration;

    /**
     * Can be configured to overwrite the default "Never Migrate" condition.
     */
    @GroupProperty(groupIdentifier = NEVER_MIGRATE_SETTINGS)
    @PluginProperty(optional = true, description = ""
            + "By default the \"Never Migrate\" condition is considered to decide whether it is possible for a user to "
            + "reject the migration. This default condition can be overwritten by configuring a custom condition.")
    private FlowConditionConfig customNeverMigrateCondition;
    /**
     * Lookup key for the custom condition property; validateNeverMigrateSettings rejects it unless
     * "Never Migrate Possible" is enabled.
     */
    public static final String CUSTOM_MIGRATION_CONDITON_PROPERTY = "customNeverMigrateCondition";

    /**
     * Can be configured to overwrite the default "Never Migrate" step.
     */
    @GroupProperty(groupIdentifier = NEVER_MIGRATE_SETTINGS)
    @PluginListProperty(minElements = 1, optional = true, description = ""
            + "By default the \"Never Migrate\" step is executed if the \"Never Migrate\" condition is "
            + "fulfilled. This default step can be overwritten by configuring a custom step.")
    private List<StepConfigForAuthenticationFlows> customNeverMigrateSteps;
    /**
     * Lookup key for the custom never-migrate step list checked in validateNeverMigrateSettings.
     */
    public static final String CUSTOM_NEVER_MIGRATE_STEPS_PROPERTY = "customNeverMigrateSteps";

    /**
     * Can be configured to overwrite the default "No Operation Step".
     */
    @GroupProperty(groupIdentifier = SKIP_MIGRATION_SETTINGS)
    @PluginListProperty(minElements = 1, optional = true, description = ""
            + "By default the \"No Operation Step\" step is executed if the \"Skip Migration\" condition is fulfilled. "
            + "This default step can be overwritten by configuring a custom step.")
    private List<StepConfigForAuthenticationFlows> customSkipMigrationSteps;
    /**
     * Key for the custom skip steps. No validator here reads it, since the skip option is added
     * regardless of the other settings.
     */
    public static final String CUSTOM_SKIP_MIGRATION_STEPS_PROPERTY = "customSkipMigrationSteps";

    /**
     * Not supported by this step, so we own a dummy field here.
     */
    private final List<TagConfig> tagsOnSuccess = Collections.emptyList();

    /**
     * Includes all options derived from available options combined with predefined options.
     * Is initialized from runtime properties after plugin activation.
     */
    private List<MigrationSelectionOptionConfig> allMigrationOptions;

    /**
     * Maps the available options to their corresponding migration steps. Is initialized from runtime properties
     * after plugin activation.
     */
    private InitializedSelectionOptions initializedOptions;

    /**
     * Returns a fresh empty list instead of the field. This matches the empty tag list the
     * constructor hands to the superclass.
     */
    @Override
    public List<TagConfig> getTagsOnSuccess() {
        return Collections.emptyList();
    }

    /**
     * Delegates to the map built in initializeOptions, so the set holds the configured options
     * plus the built-in ones.
     */
    @Override
    public Set<Option> getOptions() {
        return initializedOptions.getOptionSet();
    }

    /**
     * Looks up the step sequence stored for the option in initializeOptions; the sequence comes
     * from that option config's getFlowStepSequence.
     */
    @Override
    public FlowStepSequence getSubFlowForOption(Option option) {
        return initializedOptions.getSubFlowForOption(option);
    }

    /**
     * Validates that all option names are unique across all available options.
     */
    @ConfigurationValidator
    static void validateOptionNamesUnique(PluginConfiguration pc, final ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv) throws PropertyConfigurationException {
        // Works on raw plugin configurations, not built option objects. The names are read through
        // the value readers, which resolve the effective value for the given environment and
        // context.
        List<PluginConfiguration> allOptions =
                PluginListPropertyValueReader.effectivePluginListPropertyValue(pc, "availableOptions", env, context);
        Set<String> seenNames = new HashSet<>();
        for (PluginConfiguration optionConfig : allOptions) {
            // A null name, returned for option types other than the two recognised ones, is
            // skipped. For two simple options both targeting "otp", the second add returns false
            // and the violation is raised. A simple option with targetAuthMethod "x" and an
            // advanced option named "x" also collide, because both feed the same set.
            String name = extractOptionName(optionConfig, env, context);
            if (name != null && !seenNames.add(name)) {
                throw new PropertyConstraintViolationException("availableOptions", pc, env, context,
                        "Option name (or \"Target Auth Method\" for Default Migration Selection Options) " + quote(
                                name) + " is not unique");
            }
        }
    }

    /**
     * Chooses which property acts as the name by comparing the exact fully qualified plugin class
     * name. Any other class name, including a subclass, falls through to null.
     */
    private static String extractOptionName(PluginConfiguration optionConfig, final ConfigurationEnvironment env,
            final ConfigurationContext context)
            throws PropertyTypeMismatchException {
        if (SimpleMigrationSelectionOptionConfig.class.getName().equals(optionConfig.getPluginClassName())) {
            // For SimpleMigrationSelectionOptionConfig use targetAuthMethod
            return StringPropertyValueReader.effectiveStringConfigValue(optionConfig, "targetAuthMethod", env, context);
        } else if (AdvancedMigrationSelectionOptionConfig.class.getName()
                .equals(optionConfig.getPluginClassName())) {
            // For AdvancedMigrationSelectionOptionConfig use optionName
            return StringPropertyValueReader.effectiveStringConfigValue(optionConfig, "optionName", env, context);
        }
        // A null result tells validateOptionNamesUnique to leave this option out of the uniqueness
        // check.
        return null;
    }

    /**
     * If set, validates the "Never Migrate Period".
     */
    @ConfigurationValidator
    public static void validateNeverMigrationPeriodDuration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Delegates the format check to DurationValidator. As its name says, it only validates
        // when the period property has a value.
        DurationValidator.validateDurationFieldIfSet(config, NEVER_MIGRATE_PERIOD_PROPERTY, env, context);
    }

    /**
     * Validates that the "Never Migrate Possible" property is enabled if there are potentially other properties
     * enabled that require it.
     */
    @ConfigurationValidator
    static void validateNeverMigrateSettings(PluginConfiguration pc, final ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv)
            throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        // Both flags are read as effective values, so an unset property yields its declared
        // default of false.
        boolean isNeverMigratePossible = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc,
                NEVER_MIGRATE_POSSIBLE_PROPERTY, env, context);
        boolean isNeverMigratePossibleWithToDate = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc,
                NEVER_MIGRATE_POSSIBLE_WITH_TO_DATE_PROPERTY, env, context);
        // "Possible Despite Migration Date" only refines "Never Migrate Possible". Enabling it
        // alone (false, true) is rejected; the other three combinations pass.
        if (!isNeverMigratePossible && isNeverMigratePossibleWithToDate) {
            throw new PropertyConstraintViolationException(NEVER_MIGRATE_POSSIBLE_PROPERTY, pc, env, context, quote(
                    NEVER_MIGRATE_POSSIBLE_DISPLAY_NAME) + " must be enabled to configure " + quote(
                            NEVER_MIGRATE_POSSIBLE_WITH_TO_DATE_DISPLAY_NAME));
        }

        String neverMigratePeriod = StringPropertyValueReader.effectiveStringConfigValue(pc,
                NEVER_MIGRATE_PERIOD_PROPERTY, env, context);
        // A period requires both flags. With neither flag set, this check fires first and blames
        // "Never Migrate Possible". With only the first flag true, the check below fires and
        // blames the with-to-date property. Example: possible=true, withToDate=false, period "7d"
        // fails at the next check.
        if (!isNeverMigratePossible && neverMigratePeriod != null) {
            throw new PropertyConstraintViolationException(NEVER_MIGRATE_POSSIBLE_PROPERTY, pc, env, context, quote(
                    NEVER_MIGRATE_POSSIBLE_DISPLAY_NAME) + " must be enabled to configure the "
                    + "\"Never Migrate Period\".");
        }
        if (!isNeverMigratePossibleWithToDate && neverMigratePeriod != null) {
            throw new PropertyConstraintViolationException(NEVER_MIGRATE_POSSIBLE_WITH_TO_DATE_PROPERTY, pc, env,
                    context, quote(NEVER_MIGRATE_POSSIBLE_WITH_TO_DATE_DISPLAY_NAME) + " must be enabled to "
                            + "configure the \"Never Migrate Period\".");
        }

        // A custom condition only replaces the never-migrate option's condition. That option is
        // built only when neverMigratePossible is true, so setting one without the flag is
        // rejected.
        PluginConfiguration customMigrationCondition = PluginPropertyValueReader
                .effectivePluginPropertyValue(pc, CUSTOM_MIGRATION_CONDITON_PROPERTY, env, context);
        if (!isNeverMigratePossible && customMigrationCondition != null) {
            throw new PropertyConstraintViolationException(NEVER_MIGRATE_POSSIBLE_PROPERTY, pc, env, context, quote(
                    NEVER_MIGRATE_POSSIBLE_DISPLAY_NAME) + " must be enabled to configure a custom never migrate"
                    + " condition.");
        }

        List<PluginConfiguration> customMigrationSteps = PluginListPropertyValueReader
                .effectivePluginListPropertyValue(pc, CUSTOM_NEVER_MIGRATE_STEPS_PROPERTY, env, context);
        // An empty list counts as "not configured" here, the same way createNeverMigrateStep
        // treats an empty list as "use the default".
        if (!isNeverMigratePossible && !customMigrationSteps.isEmpty()) {
            throw new PropertyConstraintViolationException(NEVER_MIGRATE_POSSIBLE_PROPERTY, pc, env, context, quote(
                    NEVER_MIGRATE_POSSIBLE_DISPLAY_NAME) + " must be enabled to configure custom never migrate "
                    + "steps.");
        }
    }

    /**
     * Initializes the options from the runtime properties.
     */
    @AfterConfigActivation
    void initializeOptions() {
        // The order matters. The period is parsed first, and the default condition must exist
        // before createNeverMigrateOption runs, because createNeverMigrateCondition returns it
        // when no custom condition is set. The default condition is built even when "Never
        // Migrate" is disabled, since it is also exposed through its getter.
        parseNeverMigratePeriodDuration();
        initializeDefaultFlowConditionConfig();
        // Copies availableOptions so that appending the built-in options leaves the original list
        // unchanged. That original list is also handed to SkipMigrationConditionConfig.
        allMigrationOptions = new ArrayList<>(availableOptions);
        // The resulting order is the configured options, then NEVER_MIGRATE if enabled, then
        // SKIP_MIGRATION. With two configured options, that gives four entries when
        // neverMigratePossible is true and three otherwise.
        if (neverMigratePossible) {
            allMigrationOptions.add(createNeverMigrateOption());
        }
        allMigrationOptions.add(createSkipMigrationOption());
        // Collectors.toMap throws IllegalStateException if two options return equal Option keys,
        // and NullPointerException if a flow step sequence is null. Either case makes activation
        // fail.
        Map<Option, FlowStepSequence> optionsMap = allMigrationOptions.stream()
                .collect(Collectors.toMap(CommonSelectionOptionConfig::getOption,
                        CommonSelectionOptionConfig::getFlowStepSequence));
        initializedOptions = new InitializedSelectionOptions(optionsMap);
    }

    /**
     * Stays empty when the period is unset. Otherwise the string is parsed in the documented
     * "(d)ays (h)ours (m)inutes (s)econds" format, so "14d 6h 30m" becomes a Duration of 14 days,
     * 6 hours and 30 minutes.
     */
    private void parseNeverMigratePeriodDuration() {
        neverMigratePeriodDuration = Optional.ofNullable(neverMigratePeriod)
                .map(d -> new DurationParser(d).getDuration());
    }

    /**
     * The condition is given the raw period string and the with-to-date flag, not the parsed
     * Duration held in neverMigratePeriodDuration.
     */
    private void initializeDefaultFlowConditionConfig() {
        initializedDefaultFlowCondition = PluginPropertyBuilderInitializer
                .builder(NeverMigrateConditionConfig.NeverMigrateConditionConfigBuilder.class)
                .neverMigratePossibleWithToDate(neverMigratePossibleWithToDate)
                .neverMigratePeriod(neverMigratePeriod)
                .build();
    }

    /**
     * The never-migrate option is modelled as an advanced option named NEVER_MIGRATE, so it goes
     * through the same option-to-sequence mapping as configured options.
     */
    private MigrationSelectionOptionConfig createNeverMigrateOption() {
        return PluginPropertyBuilderInitializer.builder(AdvancedMigrationSelectionOptionConfig.AdvancedMigrationSelectionOptionConfigBuilder.class)
                .optionName(NEVER_MIGRATE)
                .steps(createNeverMigrateStep())
                .condition(createNeverMigrateCondition())
                .build();
    }

    /**
     * A configured custom condition takes precedence. Otherwise the default built in
     * initializeDefaultFlowConditionConfig is used, which must already be set at this point.
     */
    private FlowConditionConfig createNeverMigrateCondition() {
        if (customNeverMigrateCondition == null) {
            return initializedDefaultFlowCondition;
        }
        return customNeverMigrateCondition;
    }

    /**
     * Built for every activation, independent of the never-migrate settings.
     */
    private MigrationSelectionOptionConfig createSkipMigrationOption() {
        return PluginPropertyBuilderInitializer.builder(AdvancedMigrationSelectionOptionConfig.AdvancedMigrationSelectionOptionConfigBuilder.class)
                .optionName(SKIP_MIGRATION)
                .steps(createSkipMigrationSteps())
                .condition(createSkipMigrationCondition())
                .build();
    }

    /**
     * The skip condition receives only the configured options, not the built-in never-migrate
     * option. A new instance is created on each call.
     */
    private FlowConditionConfig createSkipMigrationCondition() {
        return new SkipMigrationConditionConfig(availableOptions);
    }

    private List<StepConfigForAuthenticationFlows> createNeverMigrateStep() {
        if (customNeverMigrateSteps.isEmpty()) {
            return NEVER_MIGRATE_STEPS;
        } else {
            return customNeverMigrateSteps;
        }
    }

    /**
     * Same rule as createNeverMigrateStep: an empty custom list falls back to the single
     * no-operation step.
     */
    private List<StepConfigForAuthenticationFlows> createSkipMigrationSteps() {
        if (customSkipMigrationSteps.isEmpty()) {
            return NO_OPERATION_STEPS;
        } else {
            return customSkipMigrationSteps;
        }
    }

    @Builder
    MigrationSelectionStepConfig(@Singular List<MigrationSelectionOptionConfig> availableOptions,
            boolean neverMigratePossible,
            boolean neverMigratePossibleWithToDate,
            String neverMigratePeriod,
            FlowConditionConfig customNeverMigrateCondition,
            @Singular List<StepConfigForAuthenticationFlows> customNeverMigrateSteps,
            @Singular List<StepConfigForAuthenticationFlows> customSkipMigrationSteps,
            FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // An empty list is passed where the superclass takes tags, matching getTagsOnSuccess; this
        // class has no tags parameter.
        super(skipCondition, preCondition, requiresActivation, Collections.emptyList(), stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The lists are stored as given, without a copy. initializeOptions later copies
        // availableOptions before appending to it.
        this.availableOptions = availableOptions;
        this.neverMigratePossible = neverMigratePossible;
        this.neverMigratePossibleWithToDate = neverMigratePossibleWithToDate;
        this.neverMigratePeriod = neverMigratePeriod;
        this.customNeverMigrateCondition = customNeverMigrateCondition;
        this.customNeverMigrateSteps = customNeverMigrateSteps;
        this.customSkipMigrationSteps = customSkipMigrationSteps;
    }

}
