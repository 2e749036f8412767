/*
 * Holds the plugin configuration of an authentication flow: its steps, the processors that carry
 * the authentication logic, the security switches, the username transformers, the extra request
 * attributes and the persistency-less flag. After the configuration is activated,
 * initializeProcessors builds the effective processor list. It copies the configured processors
 * and appends the user enumeration protection and temporary locking processors when their flags
 * are on and no processor of the same class is already present. getProcessors returns that list,
 * so it is null until the activation hook has run. Two static validators check the raw
 * configuration for conflicting security switches and for step constraints.
 */
package com.taldezo.iam.authentication.application.configuration;

import com.taldezo.iam.authentication.application.configuration.processor.DefaultAuthenticationProcessorsConfig;
import com.taldezo.iam.authentication.application.configuration.processor.TemporaryLockingProcessorConfig;
import com.taldezo.iam.authentication.application.configuration.processor.UserEnumerationProtectionProcessorConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.flow.shared.application.configuration.HttpParameterSpec;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings groups appear in the order of groupSequence, and only Basic Settings and Security
 * Settings are listed in openGroups.
 */
@Plugin(description = "Configuration for an authentication flow.",
        displayName = AuthenticationFlowConfigSpec.AUTHENTICATION_FLOW_DISPLAY_NAME)
@Getter
@NoArgsConstructor
@Groups(
        groupSequence = {"Basic Settings", "Security Settings", "Advanced Settings"},
        openGroups = {"Basic Settings", "Security Settings"}
)
public class AuthenticationFlowConfig implements AuthenticationFlowConfigSpec {

    // Required, with at least one element. Lombok does not generate a getter here because getSteps
    // is declared below, so callers only see the list wrapped in a FlowStepSequence.
    @PluginListProperty(description = "Steps of the flow.", optional = false, minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<StepConfigForAuthenticationFlows> steps;

    // initializeProcessors reads this field's processor list, so it must be non-null by activation
    // time. An instance made with the builder keeps null here unless processors is set.
    @PluginProperty(
            description =
                    "Processors get notified about the various stages of the flow and offer hooks to plug in "
                            + "custom logic. These processors realize the entire authentication logic such as "
                            + "incrementing failed login counters or checking of user validity. <p>The configured "
                            + "processors are extended with the following processors (if not already present):<ol>"
                            + "<li>User Enumeration Protection Processor (only if \"Prevent User Enumeration\" "
                            + "enabled)</li><li>Temporary Locking Processor (only if \"Enable Temporary Locking\" "
                            + "enabled)</li></ol></p>",
            optional = true,
            defaultValue = DefaultAuthenticationProcessorsConfig.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private FlowProcessorsConfig processors;

    // Turning this on adds the user enumeration protection processor during initializeProcessors.
    // validateSecuritySettings rejects it together with temporary locking or with remaining
    // attempts info.
    @BooleanProperty(
            displayName = PREVENT_USER_ENUMERATION_DISPLAY_NAME,
            description =
                    "<p>If enabled, user enumeration is prevented by not revealing what went wrong in a user "
                            + "identifying step (\"Stealth Mode\"). In particular, all failures because of wrong "
                            + "password or not existing, locked or invalid user are answered with the same generic "
                            + "error code <code>AUTHENTICATION_FAILED</code>. Furthermore, the sessions of the user "
                            + "will be terminated on IAM and on the Airlock Gateway (WAF).</p><p>Note that this "
                            + "feature is not compatible with Temporary Locking. It is recommended to configure a "
                            + "\"Fixed Response Duration\" for failed responses to prevent user enumeration timing "
                            + "attacks.</p><p><b>Important note:</b> This feature only protects against user "
                            + "enumeration if the identifying step identifies the user <em>and at the same time "
                            + "checks a credential</em>, e.g. in case of \"Password Authentication\" or \"Device "
                            + "Token Authentication\". If the \"User Identifying Step\" is used, "
                            + "this feature does <em>not</em> protect against user enumeration.</p><p>If enabled, "
                            + "a \"User Enumeration Protection Processor\" is automatically added to the list of "
                            + "flow processors.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Security Settings")
    private boolean preventUserEnumeration;
    // Must equal the field name exactly, because validateSecuritySettings looks the property up by
    // this string; renaming the field without this constant breaks that lookup.
    private static final String PREVENT_USER_ENUMERATION_FIELD = "preventUserEnumeration";
    private static final String PREVENT_USER_ENUMERATION_DISPLAY_NAME = "Prevent User Enumeration";

    // Defaults to true. Enabling only "Prevent User Enumeration" (true, default true here)
    // therefore fails validateSecuritySettings until this is switched off explicitly.
    @BooleanProperty(
            displayName = TEMP_LOCKING_ACTIVE_DISPLAY_NAME,
            description =
                    "<p>Enables Temporary Locking for this flow.</p><p><b>Note:</b> This is only effective, "
                            + "if temporary locking is also enabled in the \"Target Applications and Authentication\""
                            + " plugin.</p><p>If enabled, a \"Temporary Locking Processor\" is automatically added"
                            + " to the list of flow processors.</p><p><b>Note:</b> Disabling and re-enabling this "
                            + "feature does not reset temporary locks.</p>",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Security Settings")
    private boolean temporaryLockingActive;
    // Property key for the validator; it must stay in step with the field name above.
    private static final String TEMP_LOCKING_ACTIVE_FIELD = "temporaryLockingActive";

    // validateSecuritySettings rejects this flag when user enumeration protection is also on.
    @BooleanProperty(
            description =
                    "<p>If enabled, for any step result that caused an increase in the number of failed"
                            + " attempts, the remaining number of attempts for that factor is returned"
                            + " with the step result.</p><p>This feature is not combinable with username"
                            + " enumeration protection.</p>",
            defaultValue = "false",
            optional = true)
    @GroupProperty(groupIdentifier = "Security Settings")
    private boolean addRemainingAttemptsInfo;
    // Property key read by validateSecuritySettings; it must match the field name.
    private static final String ADD_REMAINING_ATTEMPTS_INFO_FIELD = "addRemainingAttemptsInfo";

    @PluginListProperty(
            displayName = "Username Transformers",
            description =
                    "Username transformers may transform the provided username into the single unique user "
                            + "ID required for the flow.<br />The transformation of a username takes place in the "
                            + "first step before the user is loaded. "
                            + "Note that username transformers have no effect on the propagated username value. "
                            + "Transformers can be chained, i.e. "
                            + "a first transformer could normalize the original name, "
                            + "where the next transformer looks up the normalized name in a database for "
                            + "potential transformation matches.<br />In contrary to the above description of "
                            + "chaining, a transformer can also signal that it already found "
                            + "the final user ID and the chain must stop after it.<br/>For further details please "
                            + "refer to the documentation of the username transformer plugins.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UsernameTransformer> usernameTransformers;

    @PluginListProperty(
            description =
                    "<p>Whitelist of additional attributes (e.g. headers or REST attributes) for the check password\n"
                            + "authentication REST call (<tt>/&lt;loginapp-uri&gt;/rest/public/authentication/password/"
                            + "check/</tt>).</p>\n"
                            + "<p>Attributes with matching names and valid values are made available to the "
                            + "flow.</p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<HttpParameterSpec> additionalAttributes;

    // Read inverted by requiresUserPersistency.
    @BooleanProperty(
            displayName = "Persistency-less",
            description =
                    "<p>If enabled, this flow does not consider persistency, i.e. users don't have to exist locally"
                            + " in order to be authenticated. This is typically used with SSO tickets or external "
                            + "authentication using OAuth or SAML.</p><p>Persistency-less flows are very limited in "
                            + "their capabilities, in particular:<ul><li>Password checks and second factor "
                            + "authentication are not possible.</li><li>The user state (locked, invalid etc.) cannot "
                            + "be verified.</li><li>Identity propagation is limited to the information received from "
                            + "external systems.</li></ul></p><p>Note that configuration validation support is limited. "
                            + "It is essential to test such a flow extensively to ensure it behaves correctly in all "
                            + "situations.</p><p>It is recommended to use the \"Default Persistency-less "
                            + "Authentication Processors\" when using a persistency-less flow.</p>",
            defaultValue = "false",
            optional = true)
    @GroupProperty(groupIdentifier = "Security Settings")
    private boolean persistencyless;

    // Effective processor list, written only by initializeProcessors and unmodifiable from then
    // on. Lombok's class-level @Getter exposes it as getInititalizedProcessors, which satisfies
    // the interface.
    private List<FlowProcessorConfig> inititalizedProcessors;

    // Lombok builder; with @Singular the list parameters are filled one element at a time. The
    // builder ignores the annotation defaults, so an unset temporaryLockingActive is false here,
    // not true, and an unset processors is null.
    @Builder
    public AuthenticationFlowConfig(
            @Singular List<StepConfigForAuthenticationFlows> steps,
            FlowProcessorsConfig processors,
            boolean preventUserEnumeration,
            boolean temporaryLockingActive,
            boolean addRemainingAttemptsInfo,
            @Singular List<UsernameTransformer> usernameTransformers,
            @Singular List<HttpParameterSpec> additionalAttributes,
            boolean persistencyless
    ) {
        this.steps = steps;
        this.processors = processors;
        this.preventUserEnumeration = preventUserEnumeration;
        this.temporaryLockingActive = temporaryLockingActive;
        this.addRemainingAttemptsInfo = addRemainingAttemptsInfo;
        this.usernameTransformers = usernameTransformers;
        this.additionalAttributes = additionalAttributes;
        this.persistencyless = persistencyless;
    }

    // Builds a new FlowStepSequence from the raw step list on every call, through the plugin
    // builder initializer rather than by calling the constructor.
    public FlowStepSequence getSteps() {
        return PluginPropertyBuilderInitializer.pluginBuilder(FlowStepSequence.FlowStepSequenceBuilder.class)
                .steps(steps).build();
    }

    // Runs after the configuration is activated. Configured processors keep their order, and the
    // automatic ones are appended at the end, user enumeration protection before temporary
    // locking. Example: configured [A, B] with temporaryLockingActive true and
    // preventUserEnumeration false gives [A, B, TemporaryLocking]. Configured [A,
    // TemporaryLocking] stays as it is.
    @AfterConfigActivation
    void initializeProcessors() {
        // Use a modifiable collection!
        List<FlowProcessorConfig> procs = new ArrayList<>(processors.getProcessors());

        // The copy above lets addIfMissing append without touching the list owned by the
        // processors configuration, which may itself be unmodifiable.
        if (preventUserEnumeration) {
            addIfMissing(procs, UserEnumerationProtectionProcessorConfig.USER_ENUMERATION_PROTECTION_PROCESSOR_CONFIG);
        }
        if (temporaryLockingActive) {
            addIfMissing(procs, TemporaryLockingProcessorConfig.TEMPORARY_LOCKING_PROCESSOR_CONFIG);
        }

        // Wrapped so callers of getProcessors or getInititalizedProcessors cannot change the
        // effective list.
        inititalizedProcessors = Collections.unmodifiableList(procs);
    }

    // Replaces the Lombok getter for the processors field. It returns the effective list instead
    // of the configured FlowProcessorsConfig, and null if initializeProcessors has not run.
    public List<FlowProcessorConfig> getProcessors() {
        return inititalizedProcessors;
    }

    // True unless the flow is persistency-less; with the default false, users must exist locally.
    public boolean requiresUserPersistency() {
        return !persistencyless;
    }

    // Presence is judged by exact runtime class, not by equals and not by subclass. A configured
    // processor of the same class but with different settings therefore suppresses the default
    // instance and keeps its own settings.
    private static void addIfMissing(List<FlowProcessorConfig> processors, FlowProcessorConfig processorToAdd) {
        final Class<? extends FlowProcessorConfig> type = processorToAdd.getClass();
        final boolean alreadyConfigured = processors.stream().anyMatch(proc -> proc.getClass().equals(type));
        if (!alreadyConfigured) {
            processors.add(processorToAdd);
        }
    }

    // Works on the raw PluginConfiguration instead of instance fields. Each flag is resolved
    // through the value reader against env and context, so annotation defaults such as true for
    // temporary locking count even when the property is not set. Both violations are reported
    // against the preventUserEnumeration property, and the first one found throws, so only one is
    // reported per run.
    @ConfigurationValidator
    static void validateSecuritySettings(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment
    )
            throws ConfigurationException {
        final boolean userEnumerationProtectionEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config, PREVENT_USER_ENUMERATION_FIELD, env, context
        );
        final boolean temporaryLockingEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config, TEMP_LOCKING_ACTIVE_FIELD, env, context
        );
        if (userEnumerationProtectionEnabled && temporaryLockingEnabled) {
            throw new PropertyConstraintViolationException(
                    PREVENT_USER_ENUMERATION_FIELD, config, env, context,
                    "User Enumeration Protection and Temporary Locking cannot be used at the same time."
            );
        }
        // Read only after the temporary locking check has passed, because that check throws before
        // reaching this point.
        final boolean addInfoEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config, ADD_REMAINING_ATTEMPTS_INFO_FIELD, env, context
        );
        if (userEnumerationProtectionEnabled && addInfoEnabled) {
            throw new PropertyConstraintViolationException(
                    PREVENT_USER_ENUMERATION_FIELD, config, env, context,
                    "User Enumeration Protection and Add Remaining Attempts Info cannot be used at the same time."
            );
        }
    }

    /**
     * Validates the constraints of the configured flow steps.
     */
    @ConfigurationValidator
    static void validateFlowConstraints(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment
    )
            throws ConfigurationException {
        // Step ID and flow constraint checks are delegated entirely to FlowStepIdConfigValidators,
        // using the same configuration, environment and context.
        new FlowStepIdConfigValidators(config, env, context, false, config).validateFlowConstraints();
    }

}
