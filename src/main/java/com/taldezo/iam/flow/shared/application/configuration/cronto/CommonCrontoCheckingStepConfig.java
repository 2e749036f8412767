/*
 * Holds the settings shared by Cronto steps that check a user's response: a required Cronto
 * handler taken from the global Cronto settings, an authentication method id and a retry limit.
 * Concrete subclasses call the protected constructor, which forwards the ten generic
 * interactive-step settings to AbstractInteractiveFlowStepConfig and stores the three Cronto
 * values; Lombok's @Getter adds read accessors for them. The public no-argument constructor sets
 * nothing, so the fields stay at their Java defaults until assigned some other way.
 */
package com.taldezo.iam.flow.shared.application.configuration.cronto;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Getter;

import java.util.List;
import java.util.Map;

/**
 * Common configuration of the Cronto checking steps.
 */
@Getter
public abstract class CommonCrontoCheckingStepConfig extends AbstractInteractiveFlowStepConfig {

	@PluginProperty(
		description = "<p>Handles all Cronto-specific actions.</p>" +
			"<p>When the Cronto app communicates directly to IAM (for online validation and push notification management) " +
			"these requests are on a separate session and must therefore be handled by a separate, global Cronto Handler " +
			"defined in \"Cronto App Communication\" in Loginapp.</p>",
		globalPluginReference = "globalCrontoSettings",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private CrontoHandler crontoHandler;
	/**
	 * Holds the property name of crontoHandler as a string so subclasses can refer to that
	 * property by name; it must be changed along with the field if the field is renamed.
	 */
	protected static final String FIELD_CRONTO_HANDLER = "crontoHandler";

	/**
	 * The declared default "CRONTO" is annotation metadata, not a field initializer, and the
	 * length is capped by TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, so any
	 * id chosen must fit that limit.
	 */
	@StringProperty(
		description = "The identifier of the authentication method for this step. Since the authentication method is also the " +
			"identifier for failed login attempts for this step, distinct identifiers must be chosen if multiple instances " +
			"of the same step type are used to check different credentials (e.g., two password step instances check two " +
			"different passwords)." +
			"<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. " +
			"These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>" +
			"If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. " +
			"Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, " +
			"as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A." +
			"<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, " +
			"to PASSWORD1 and PASSWORD2, respectively.</p>",
		defaultValue = "CRONTO",
		maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
		displayName = "Authentication Method ID",
		optional = true
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String authenticationMethodId;

	/**
	 * Counts wrong answers allowed beyond the first try, so by the description 0 gives one attempt
	 * per challenge and the default 3 gives up to four; minValue 0 rules out negative values.
	 */
	@IntegerProperty(
		description = "<p>The number of times the user may enter a wrong response before the flow is aborted\n" +
			"(and the challenge is deleted). If set to 0, only 1 attempt is possible for each challenge.</p>\n" +
			"<p>The purpose of this settings is usability. The failed attempts counter is always increased upon\n" +
			"receiving a wrong OTP and the user is locked when the global failed attempts limit is exceeded.</p>",
		defaultValue = 3,
		minValue = 0,
		optional = true,
		exampleValues = {0, 3, 5})
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int maxResponseRetries;

	/**
	 * The parameter order puts maxResponseRetries before authenticationMethodId, the reverse of
	 * the field order; because one is an int and the other a String, swapped arguments fail to
	 * compile rather than silently mixing up.
	 */
	protected CommonCrontoCheckingStepConfig(
		final FlowConditionConfig skipCondition,
		final FlowConditionConfig preCondition,
		final boolean requiresActivation,
		final List<TagConfig> tagsOnSuccess,
		@Nullable final StepIdConfig stepId,
		final List<InteractiveGotoTargetConfig> interactiveGotoTargets,
		final List<DynamicStepActivationConfig> dynamicStepActivations,
		final Map<String, StepIdConfig> onFailureGotos,
		final List<ValueMapProviderConfig> customResponseAttributes,
		final List<ValueMapProviderConfig> customFailureResponseAttributes,
		final CrontoHandler crontoHandler,
		final int maxResponseRetries,
		final String authenticationMethodId
	) {
		// The superclass receives the generic step settings first, as Java requires, before the
		// Cronto-specific fields are assigned.
		super(
			skipCondition,
			preCondition,
			requiresActivation,
			tagsOnSuccess,
			stepId,
			interactiveGotoTargets,
			dynamicStepActivations,
			onFailureGotos,
			customResponseAttributes,
			customFailureResponseAttributes
		);
		// Values are stored exactly as passed, with no null check, so this constructor does not
		// itself enforce optional = false on the handler.
		this.crontoHandler = crontoHandler;
		this.authenticationMethodId = authenticationMethodId;
		this.maxResponseRetries = maxResponseRetries;
	}

	/**
	 * Leaves crontoHandler and authenticationMethodId null and maxResponseRetries at 0, not the
	 * declared defaults.
	 */
	public CommonCrontoCheckingStepConfig() {
	}
}
