/*
 * Serves as an abstract base for configuring an interactive email OTP checking step. It gathers
 * the email sending, message, recipient, OTP generation, validity and attempt limit settings on
 * top of the common step settings held by AbstractInteractiveFlowStepConfig. Lombok's class-level
 * getter exposes most fields as stored, but two are reshaped: the OTP validity is hidden and
 * offered as a Duration, and the masking settings come back wrapped in an Optional. Subclasses
 * pass values through the protected constructor, which forwards the shared step settings to the
 * parent before assigning this class's own fields. The no-argument constructor leaves every field
 * at its Java default.
 */
package com.taldezo.iam.flow.shared.application.configuration.emailotp;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.application.configuration.masking.MaskingConfig;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.EmailMessageProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.emailotp.EmailOtpCheckingStep;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Getter
@NextActions({EmailOtpCheckingStep.EmailOtpStepActions.class})
@NoArgsConstructor
public abstract class CommonEmailOtpCheckingStepConfig extends AbstractInteractiveFlowStepConfig {
	// Required by the configuration, yet the field has no initializer. An instance from the
	// no-argument constructor returns null from its getter until the field is filled.
	@PluginProperty(
		description = "Email service plugin. This defines what mail server is used for sending the email. It also "
			+ "defines the sender address and whether the email should be signed or not.",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private EmailService emailService;

	@PluginProperty(
		description = "Creates the Email message content.",
		displayName = "Email Message Provider",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private EmailMessageProviderConfig emailMessageProvider;

	// Holds a value provider configuration, not the address itself. The recipient is therefore
	// whatever that provider yields rather than a fixed string.
	@SuppressWarnings("checkstyle:LineLength")
	@PluginProperty(
		description = """
			A String Value Provider which provides the email address of the recipient. Make sure that this
			always provides a valid email address, otherwise this step will fail.
			""",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private StringValueProviderConfig recipientAddress;

	// The primitive starts as false in Java. An instance from the no-argument constructor does not
	// carry the annotation's true default unless the field is filled in.
	@BooleanProperty(
		description = "Enable if the message template is HTML code.",
		optional = true,
		defaultValue = "true",
		displayName = "Message Template Is HTML"
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean messageTemplateIsHtml;

	// A primitive flag that is false for an unset instance, which matches its declared default.
	@BooleanProperty(
		description = "If enabled, the case of characters is ignored when checking OTPs.",
		defaultValue = "false",
		optional = true
	)
	@GroupProperty(groupIdentifier = "Security Settings")
	private boolean ignoreCase;

	// May be null because it is optional and has no initializer. The explicit getter below takes
	// the place of the one Lombok would otherwise generate for it.
	@PluginProperty(
		description = "Settings for masking the email address in the REST API responses. Please refer to the REST API "
			+ "documentation\nfor further details. <p>If left empty, the email address will not be masked.</p>",
		optional = true
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private MaskingConfig maskingSettings;

	// Wraps the nullable field, so callers get Optional.empty() instead of null when no masking is
	// configured.
	public Optional<MaskingConfig> getMaskingSettings() {
		return Optional.ofNullable(maskingSettings);
	}

	// The annotation gives its default as a class, ExtendedStringGenerator, rather than a string.
	// As a plain Java field it is still null until assigned.
	@PluginProperty(
		description = "The string generator plugin to generate the OTP.",
		optional = true,
		defaultValue = ExtendedStringGenerator.class,
		displayName = "OTP Generator"
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SecretStringGenerator otpGenerator;

	// Lombok's getter is suppressed, so the raw seconds are not exposed. getOtpValidty is the only
	// accessor.
	@Getter(AccessLevel.NONE)
	@IntegerProperty(
		description = "Determines how long the OTP is valid (in seconds).",
		displayName = "OTP Validity [s]",
		defaultValue = 5 * 60, // 5 mins
		minValue = 1,
		optional = true,
		exampleValues = {60, 5 * 60, 10 * 60}
	)
	@GroupProperty(groupIdentifier = "Security Settings")
	private int otpValiditySeconds;

	// Converts seconds to a Duration. For example, the default 5 * 60 = 300 becomes five minutes,
	// and 60 becomes one minute.
	public Duration getOtpValidty() {
		return Duration.ofSeconds(otpValiditySeconds);
	}

	// Zero is the annotated default, the lower bound and the Java default. An unset instance
	// therefore holds the same value as the configured default.
	@IntegerProperty(
		description = """
					<p>The number of times the user may enter a wrong OTP before the flow is aborted.
					If set to zero (the default), only one attempt is possible.</p>
					<p>The purpose of this settings is usability. The failed attempts counter is always increased upon
					receiving a wrong OTP and the user is locked when the global failed attempts limit is exceeded.</p>""",
		minValue = 0,
		defaultValue = 0,
		optional = true,
		exampleValues = {0, 3, 5}
	)
	@GroupProperty(groupIdentifier = "Security Settings")
	private int maxRetries;

	// As with maxRetries, 0 is both the annotated default and the Java default, so an unset
	// instance holds no resends.
	@IntegerProperty(
		description = "The number of times the email can be resent.",
		minValue = 0,
		defaultValue = 0,
		optional = true,
		exampleValues = {0, 1, 2}
	)
	@GroupProperty(groupIdentifier = "Security Settings")
	private int maxResends;

	// Its maxLength is tied to TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, so
	// the configured length limit follows that constant if it changes.
	@SuppressWarnings("checkstyle:LineLength")
	@StringProperty(
		description = "The identifier of the authentication method for this step. Since the authentication method is also the identifier for failed login attempts for this step, distinct identifiers must be chosen if multiple instances of the same step type are used to check different credentials (e.g., two password step instances check two different passwords).<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A.<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
		displayName = "Authentication Method ID",
		defaultValue = "EMAIL",
		maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
		optional = true
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String authenticationMethodId;

	// The parameter order differs from the field order: otpValiditySeconds comes before maxRetries
	// and maxResends, otpGenerator follows them, and maskingSettings is last. Three int parameters
	// sit side by side, so a subclass that swaps them still compiles but mixes up validity,
	// retries and resends. stepId may be null.
	protected CommonEmailOtpCheckingStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
		boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
		List<InteractiveGotoTargetConfig> interactiveGotoTargets,
		List<DynamicStepActivationConfig> dynamicStepActivations,
		Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
		List<ValueMapProviderConfig> customFailureResponseAttributes, EmailService emailService,
		EmailMessageProviderConfig emailMessageProvider, StringValueProviderConfig recipientAddress,
		boolean messageTemplateIsHtml, boolean ignoreCase, int otpValiditySeconds, int maxRetries,
		int maxResends, SecretStringGenerator otpGenerator, String authenticationMethodId,
		MaskingConfig maskingSettings) {
		// The first ten arguments go to the parent in the same order. Java requires this call
		// before any field of this class is assigned.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
			dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes
		);
		// Each value is stored exactly as passed. This constructor does no null or range checks,
		// so it does not enforce limits such as minValue 1 on the OTP validity.
		this.emailService = emailService;
		this.emailMessageProvider = emailMessageProvider;
		this.recipientAddress = recipientAddress;
		this.messageTemplateIsHtml = messageTemplateIsHtml;
		this.ignoreCase = ignoreCase;
		this.otpValiditySeconds = otpValiditySeconds;
		this.maxRetries = maxRetries;
		this.maxResends = maxResends;
		this.otpGenerator = otpGenerator;
		this.authenticationMethodId = authenticationMethodId;
		this.maskingSettings = maskingSettings;
	}

}
