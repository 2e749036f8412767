/*
 * Base for step configs that supplies the settings shared by configurable steps: skip and pre
 * conditions, the activation requirement, tags granted on success, the step's ID, failure gotos
 * and custom response attributes. Annotated fields describe each setting to the plugin framework
 * and place it under one of three group names. Getters adapt nullable fields to the FlowStepConfig
 * interface, wrapping the conditions and the ID in Optional. A static validator works on the raw
 * PluginConfiguration rather than on fields, and rejects configs that require activation but set
 * no step ID.
 */
package com.taldezo.iam.flow.api.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import jakarta.annotation.Nullable;

import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@NoArgsConstructor
public abstract class AbstractFlowStepConfig implements FlowStepConfig {
	public static final String
			TAGS_GROUP = "Tags/Guards", GOTO_GROUP = "Flow Control", ADVANCED_SETTINGS = "Advanced Settings";

	/**
	 * Null when not configured; getSkipCondition turns that into an empty Optional.
	 */
	@GroupProperty(groupIdentifier = TAGS_GROUP)
	@PluginProperty(
			description = "<p>If this condition is configured and fulfilled, the step is skipped and the flow execution continues with the subsequent step.</p>",
			optional = true)
	private FlowConditionConfig skipCondition;

	/**
	 * As with skipCondition, absence is exposed as an empty Optional, which the description treats
	 * like a fulfilled condition.
	 */
	@GroupProperty(groupIdentifier = TAGS_GROUP)
	@PluginProperty(
			description = "This step is executed only if the configured pre condition is fulfilled. If the condition is not fulfilled, the step and flow execution fail immediately. The step is not initialized and no step method can be called. If no condition is configured, the behavior is that of a fulfilled pre condition.",
			optional = true)
	private FlowConditionConfig preCondition;

	/**
	 * Defaults to false. When true, a step ID must also be configured, which
	 * validateStepIdPresentIfActivationRequired enforces.
	 */
	@GroupProperty(groupIdentifier = GOTO_GROUP)
	@BooleanProperty(
			description = "If enabled, this step is only executed if it has been dynamically activated from a previous step. " +
					"If it has not been activated, the step is skipped (equivalent to when the skip condition is fulfilled).",
			optional = true,
			defaultValue = "false")
	private boolean requiresActivation;
	/**
	 * The validator reads this setting from raw configuration under this key, so the key has to
	 * match the field name above.
	 */
	public static final String REQUIRES_ACTIVATION_FIELD = "requiresActivation";

	/**
	 * Returned as stored by getTagsOnSuccess, without the empty-list fallback of the interface
	 * default.
	 */
	@GroupProperty(groupIdentifier = TAGS_GROUP)
	@PluginListProperty(description = "This step grants these tags if it completes successfully.", optional = true)
	private List<TagConfig> tagsOnSuccess;

	/**
	 * Wrapper around the actual StepId; getStepId unwraps it.
	 */
	@GroupProperty(groupIdentifier = GOTO_GROUP)
	@PluginProperty(
			description = "ID of this step. This is only needed if this step is the <em>target</em> of a goto action or"
					+ " if this step requires activation.",
			displayName = STEP_ID_DISPLAY_NAME,
			optional = true)
	private StepIdConfig stepId;
	/**
	 * STEP_ID_FIELD is the key the validator reads and reports on. STEP_ID_DISPLAY_NAME is used
	 * both by the annotation and by the validation message, so both show the same label.
	 */
	public static final String STEP_ID_FIELD = "stepId", STEP_ID_DISPLAY_NAME = "Step ID";

	/**
	 * Keys are error codes, and values are the step to jump to when the step fails with that code.
	 */
	@GroupProperty(groupIdentifier = GOTO_GROUP)
	@PluginMapProperty(
			description = "<p>If the step fails (no retry) and a goto target for the error code is defined here, the flow does not fail\n"
					+ "and instead a \"goto\" to the specified target step is executed. Note that even when the \"goto\" is executed, any\n"
					+ "error codes that are considered a failed factor attempt will still increment the \"failed attempts\" counter,\n"
					+ "and may lead to the user being locked. Therefore, this may still result in a failed flow.</p>\n"
					+ "<p>A typical application of this feature is switching to an alternative authentication factor step, if an external\n"
					+ "service (e.g. Futurae server, SMS gateway) is not available (error code <code>EXTERNAL_SERVICE_UNAVAILABLE</code>\n"
					+ "with \"Strict Counting\" disabled, which will not increment the \"failed attempts\" counter).\n"
					+ "Other error codes can be found in the IAM REST documentation, in both the general \"Error Codes\" section and\n"
					+ "in the documentation of specific endpoints.</p>",
			optional = true)
	private Map<String, StepIdConfig> onFailureGotos;
	/**
	 * Property key matching the onFailureGotos field name.
	 */
	public static final String ON_FAILURE_GOTOS_FIELD = "onFailureGotos";

	/**
	 * Attribute providers added to non-error responses. If this is null,
	 * getCustomResponseAttributes returns null, because no fallback is applied.
	 */
	@GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
	@PluginListProperty(
			description = "<p>A list of custom attributes that are returned in the REST response in addition to the\n"
					+ "standard attributes the step already returns. The custom attributes defined here are only returned if the\n"
					+ "step result does not lead to an error response.</p>\n"
					+ "<p>Custom attributes are added to the response when a step is initialized and when actions are executed on the step. They will therefore be available in the response leading to this step,\n"
					+ "and in any responses from endpoints specific to this step. For non-interactive steps, custom attributes are accumulated and added to the response leading to the next interactive step.</p>\n"
					+ "<p>Custom attributes are <i>not</i> returned for 'retrieve' endpoints.</p>\n",
			optional = true)
	private List<ValueMapProviderConfig> customResponseAttributes;

	/**
	 * Counterpart of customResponseAttributes, used for failures during step execution.
	 */
	@GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
	@PluginListProperty(
			description = "A list of custom attributes that are added to the REST response in case of a step failure during step execution.\n" +
					"Unexpected failures leading to HTTP response status code 500 do not contain these attributes.\n",
			optional = true)
	private List<ValueMapProviderConfig> customFailureResponseAttributes;

	/**
	 * Unwraps the configured StepIdConfig. With no stepId the result is an empty Optional, and if
	 * getId returned null, Optional.map would also yield empty.
	 */
	@Override
	public Optional<StepId> getStepId() {
		return Optional.ofNullable(stepId).map(StepIdConfig::getId);
	}

	/**
	 * Adapts the nullable field to the interface's Optional form; getPreCondition follows the same
	 * pattern.
	 */
	@Override
	public Optional<FlowConditionConfig> getSkipCondition() {
		return Optional.ofNullable(skipCondition);
	}

	@Override
	public Optional<FlowConditionConfig> getPreCondition() {
		return Optional.ofNullable(preCondition);
	}

	/**
	 * Assigns every field exactly as passed, with no null checks or defaults, and subclasses
	 * forward their shared settings here. Passing null for a list or the map makes the matching
	 * getter return null rather than an empty collection.
	 */
	protected AbstractFlowStepConfig(@Nullable FlowConditionConfig skipCondition,
			@Nullable FlowConditionConfig preCondition,
			boolean requiresActivation,
			List<TagConfig> tagsOnSuccess,
			@Nullable StepIdConfig stepId,
			Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes) {
		this.skipCondition = skipCondition;
		this.preCondition = preCondition;
		this.requiresActivation = requiresActivation;
		this.tagsOnSuccess = tagsOnSuccess;
		this.stepId = stepId;
		this.onFailureGotos = onFailureGotos;
		this.customResponseAttributes = customResponseAttributes;
		this.customFailureResponseAttributes = customFailureResponseAttributes;
	}

	/**
	 * Uses the effective values for the given environment and context rather than instance fields.
	 * Example: requiresActivation true with no stepId throws a constraint violation on the stepId
	 * property. If stepId is present, it returns without reading the flag.
	 */
	@ConfigurationValidator
	static void validateStepIdPresentIfActivationRequired(PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			Environment validationEnvironment)
			throws ConfigurationException {
		// Null here means no step ID is effectively configured in this environment and context.
		final PluginConfiguration stepId =
				PluginPropertyValueReader.effectivePluginPropertyValue(config, STEP_ID_FIELD, env, context);
		// Because of the short-circuit, the activation flag is read only when the step ID is
		// missing.
		if (stepId == null && requiresActivation(config, env, context)) {
			throw new PropertyConstraintViolationException(
					STEP_ID_FIELD,
					config, env, context,
					"If this step 'Requires Activation', a '" + STEP_ID_DISPLAY_NAME + "' must be configured.");
		}
	}

	/**
	 * Reads the effective requiresActivation flag for the validator.
	 */
	private static boolean requiresActivation(PluginConfiguration config, ConfigurationEnvironment environment,
			ConfigurationContext context) throws PropertyConstraintViolationException {
		try {
			return BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, REQUIRES_ACTIVATION_FIELD,
					environment, context);
		}
		catch (PropertyTypeMismatchException e) {
			// A value of the wrong type counts as false, so this validator raises no step-ID error
			// for it.
			return false;
		}
	}

	/**
	 * Returns the stored map itself; a null field gives null here instead of the interface's empty
	 * map.
	 */
	@Override
	public Map<String, StepIdConfig> getOnFailureGotos() {
		return onFailureGotos;
	}

	@Override
	public boolean requiresActivation() {
		return requiresActivation;
	}

	@Override
	public List<TagConfig> getTagsOnSuccess() {
		return tagsOnSuccess;
	}

	@Override
	public List<ValueMapProviderConfig> getCustomResponseAttributes() {
		return customResponseAttributes;
	}

	@Override
	public List<ValueMapProviderConfig> getCustomFailureResponseAttributes() {
		return customFailureResponseAttributes;
	}
}
