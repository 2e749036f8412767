/*
 * Defines the plugin configuration for a one-shot authentication flow. It covers steps,
 * processors, two security toggles (user enumeration prevention and temporary locking), username
 * transformers and a persistency-less mode. After activation, initializeProcessors merges the
 * configured processors with the ones the enabled toggles require and stores the result as an
 * unmodifiable list. getProcessors returns that stored list, so it is meaningful only once
 * activation has run. Static validators reject enabling both security toggles together and check
 * step-ID constraints. The remaining spec methods return fixed answers for this flow type.
 */
package com.taldezo.iam.authentication.application.configuration;

import com.taldezo.iam.authentication.application.configuration.processor.DefaultOneShotAuthenticationProcessorsConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence.FlowStepSequenceBuilder;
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

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.taldezo.iam.authentication.application.configuration.processor.TemporaryLockingProcessorConfig.TEMPORARY_LOCKING_PROCESSOR_CONFIG;
import static com.taldezo.iam.authentication.application.configuration.processor.UserEnumerationProtectionProcessorConfig.USER_ENUMERATION_PROTECTION_PROCESSOR_CONFIG;
import static com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader.effectiveBooleanPropertyValue;
import static com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer.pluginBuilder;

@Plugin(displayName = "One-Shot Authentication Flow",
		description = "Configuration for a one-shot authentication flow.")
@Groups(openGroups={"Basic Settings", "Security Settings"},
		groupSequence={"Basic Settings", "Security Settings", "Advanced Settings"})
@NoArgsConstructor
@Getter
public class OneShotAuthenticationFlowConfig implements AuthenticationFlowConfigSpec {

	/**
	 * Steps of this flow.
	 */
	@PluginListProperty(
			optional = false,
			description = "Steps of the flow.",
			minElements = 1)
	@GroupProperty(groupIdentifier="Basic Settings")
	@Getter(onMethod=@__(@Override))
	private List<StepConfigForAuthenticationFlows> steps;

	/**
	 * Processors notified about the various stages of the flow.
	 */
	@PluginProperty(optional = true, defaultValue = DefaultOneShotAuthenticationProcessorsConfig.class,
			description = "Processors get notified about the various stages of the flow and offer hooks to plug in custom logic. These " +
					"processors realize the entire authentication logic such as incrementing failed login counters or checking of user " +
					"validity. <p>The configured processors are extended with the following processors (if not already present):<ol>" +
					"<li>User Enumeration Protection Processor (only if \"Prevent User Enumeration\" enabled)</li>" +
					"<li>Temporary Locking Processor (only if \"Enable Temporary Locking\" enabled)</li></ol></p>")
	@GroupProperty(groupIdentifier="Basic Settings")
	private FlowProcessorsConfig processors;

	/**
	 * Whether this flow prevents user enumeration.
	 */
	@BooleanProperty(optional = true, defaultValue = "false",
			displayName = PREVENT_USER_ENUMERATION_DISPLAY_NAME,
			description =

			"<p>If enabled, user enumeration is prevented by not revealing what went wrong " +
					"in a user identifying step (\"Stealth Mode\"). In particular, all failures " +
					"because of wrong password or not existing, locked or invalid user are " +
					"answered with the same generic error code <code>AUTHENTICATION_FAILED</code>.</p>" +
					
					"<p>This feature is not compatible with Temporary Locking. It is recommended " +
					"to configure a \"Fixed Response Duration\" for failed responses to prevent " +
					"user enumeration timing attacks.</p>" +

					"<p><b>Important:</b> This feature only protects against user enumeration if " +
					"the identifying step identifies the user <em>and at the same time checks " +
					"a credential</em>, e.g. in a \"HTTP Basic Authentication Step\".</p>" +

					"<p>If enabled, a \"User Enumeration Protection Processor\" is automatically " +
					"added to the list of flow processors.</p>")
	@GroupProperty(groupIdentifier="Security Settings")
	@Getter(onMethod=@__(@Override))
	private boolean preventUserEnumeration;
	// Must match the field name exactly, because the validator reads the effective value by this
	// string. Renaming the field without updating this constant silently breaks the
	// mutual-exclusion check.
	private static final String PREVENT_USER_ENUMERATION_FIELD = "preventUserEnumeration";
	// A compile-time constant, so the @BooleanProperty annotation on the field above can reference
	// it.
	private static final String PREVENT_USER_ENUMERATION_DISPLAY_NAME = "Prevent User Enumeration";

	// Defaults to true. Enabling preventUserEnumeration therefore also requires switching this off
	// explicitly, or validateSecuritySettings rejects the configuration.
	@BooleanProperty(optional = true, defaultValue = "true", displayName = "Enable Temporary Locking",
			description =
				"<p>Enables Temporary Locking for this flow.</p><p><b>Note:</b> This is only " +
				"effective, if temporary locking is also enabled in the \"Target Applications " +
				"and Authentication\" plugin.</p><p>If enabled, a \"Temporary Locking Processor\" " +
				"is automatically added to the list of flow processors.</p><p><b>Note:</b> " +
				"Disabling and re-enabling this feature does not reset temporary locks.</p>")
	@GroupProperty(groupIdentifier="Security Settings")
	@Getter(onMethod=@__(@Override))
	private boolean temporaryLockingActive;
	// Must equal the field name for the same reason as PREVENT_USER_ENUMERATION_FIELD.
	private static final String TEMP_LOCKING_ACTIVE_FIELD = "temporaryLockingActive";

	@PluginListProperty(description = "Username transformers may transform the provided username into the "
			+ "single unique user ID required for the flow.<br />The transformation of a username takes place in "
			+ "the first step before the user is loaded. "
			+ "Note that username transformers have no effect on the propagated username value. "
			+ "Transformers can be chained, i.e. a first transformer could normalize the original name, "
			+ "where the next transformer looks up the normalized name in a database for potential transformation matches.<br />"
			+ "In contrary to the above description of chaining, a transformer can also signal that it already found the final user ID "
			+ "and the chain must stop after it.<br/>"
			+ "For further details please refer to the documentation of the username transformer plugins.",
			displayName = "Username Transformers",
			optional = true)
	@GroupProperty(groupIdentifier="Advanced Settings")
	@Getter(onMethod=@__(@Override))
	private List<UsernameTransformer> usernameTransformers;

	/**
	 * Whether this flow is 'persistency-less'.
	 */
	@BooleanProperty(optional = true, defaultValue = "false", displayName = "Persistency-less",
			description = "<p>If enabled, this flow does not consider persistency, i.e. users don't have to exist locally in order to be authenticated. This is typically used with SSO tickets or external authentication using OAuth or SAML.</p>"
					+ "<p>Persistency-less flows are very limited in their capabilities, in particular:<ul>"
					+ "<li>Password checks are not possible.</li>"
					+ "<li>The user state (locked, invalid etc.) cannot be verified.</li>"
					+ "<li>Identity propagation is limited to the information received from external systems.</li></ul></p>"
					+ "<p>Note that configuration validation support is limited. It is essential to test such a flow extensively to ensure it behaves correctly in all situations.</p>"
					+ "<p>It is recommended to use the \"Default Persistency-less Authentication Processors\" when using a persistency-less flow.</p>"
		)
	@GroupProperty(groupIdentifier="Security Settings")
	@Getter(onMethod=@__(@Override))
	private boolean persistencyless;

	// used internally to keep processor configs initialized
	@Getter(onMethod=@__(@Override))
	private List<FlowProcessorConfig> inititalizedProcessors;

	// @Singular lets the builder collect steps and transformers one element at a time. Boolean
	// arguments left unset on the builder are false, not the annotation defaults, so a built
	// instance has temporary locking off unless set. inititalizedProcessors is not assigned here
	// and stays null until initializeProcessors runs.
	@Builder
	public OneShotAuthenticationFlowConfig(@Singular List<StepConfigForAuthenticationFlows> steps,
			FlowProcessorsConfig processors, boolean preventUserEnumeration, boolean temporaryLockingActive,
			@Singular List<UsernameTransformer> usernameTransformers, boolean persistencyless) {
		this.steps = steps;
		this.processors = processors;
		this.preventUserEnumeration = preventUserEnumeration;
		this.temporaryLockingActive = temporaryLockingActive;
		this.usernameTransformers = usernameTransformers;
		this.persistencyless = persistencyless;
	}

	@Override
	public FlowStepSequence getSteps() {
		// Wraps the step list in a new FlowStepSequence on every call, as the Lombok getter is
		// suppressed by this explicit method.
		return pluginBuilder(FlowStepSequenceBuilder.class)
				.steps(steps)
				.build();
	}

	// Must complete before getProcessors is used. Without it the merged processor list is never
	// built.
	@AfterConfigActivation
	void initializeProcessors() {
		// Copies into a mutable ArrayList, so appending the automatic processors leaves the
		// configured processors' own list untouched.
		List<FlowProcessorConfig> procs = new ArrayList<>(processors.getProcessors());
		// Enumeration protection is appended before temporary locking, matching the order
		// documented on the processors property. A configuration that passes validation has at
		// most one of the two toggles enabled.
		if (preventUserEnumeration) {
			addIfMissing(procs, USER_ENUMERATION_PROTECTION_PROCESSOR_CONFIG);
		}
		if (temporaryLockingActive) {
			addIfMissing(procs, TEMPORARY_LOCKING_PROCESSOR_CONFIG);
		}
		// Wrapped as unmodifiable so callers of getProcessors cannot alter the merged list.
		inititalizedProcessors = Collections.unmodifiableList(procs);
	}

	@Override
	public List<FlowProcessorConfig> getProcessors() {
		// Returns the merged list built at activation, not processors.getProcessors(). Before
		// activation this is null.
		return inititalizedProcessors;
	}

	@Override
	public boolean requiresUserPersistency() {
		// A persistency-less flow is exactly the case where local users need not exist.
		return !persistencyless;
	}

	// Presence is decided by exact runtime class. A configured processor of the same class keeps
	// its own settings and the shared constant is not added. An instance of a subclass does not
	// count as present.
	private static void addIfMissing(List<FlowProcessorConfig> processors, FlowProcessorConfig processorToAdd) {
		Class<? extends FlowProcessorConfig> type = processorToAdd.getClass();
		boolean alreadyConfigured = processors.stream().anyMatch(proc -> proc.getClass().equals(type));
		if (!alreadyConfigured) {
			// Appended after all configured processors, so configured processors keep their
			// positions ahead of it.
			processors.add(processorToAdd);
		}
	}

	@ConfigurationValidator
	static void validateSecuritySettings(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			Environment validationEnvironment) throws ConfigurationException {

		// Effective values include defaults. With nothing set, the values are false and true,
		// which is valid. Setting only preventUserEnumeration to true yields true and true, and
		// the check below fails.
		boolean userEnumerationProtectionEnabled = effectiveBooleanPropertyValue(config, PREVENT_USER_ENUMERATION_FIELD, env, context);
		boolean temporaryLockingEnabled = effectiveBooleanPropertyValue(config, TEMP_LOCKING_ACTIVE_FIELD, env, context);
		if (userEnumerationProtectionEnabled && temporaryLockingEnabled) {
			// The violation is attached to the preventUserEnumeration property, so that is where
			// the error is reported.
			throw new PropertyConstraintViolationException(PREVENT_USER_ENUMERATION_FIELD, config, env, context,
					"User Enumeration Protection and Temporary Locking cannot be used at the same time.");
		}

	}

	@ConfigurationValidator
	static void validateFlowConstraints(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			Environment validationEnvironment) throws ConfigurationException {

		// Any violation found by the shared step-ID validators is thrown from this hook as a
		// ConfigurationException.
		new FlowStepIdConfigValidators(config, env, context, false, config).validateFlowConstraints();
	}

	@Override
	public boolean isAddRemainingAttemptsInfo() {
		// This flow type never adds remaining-attempts information.
		return false;
	}

	@Override
	public List<HttpParameterSpec> getAdditionalAttributes() {
		// No extra HTTP parameter specs are declared; the returned empty list cannot be modified.
		return Collections.emptyList();
	}
}
