/*
 * Holds the settings shared by interactive email-verification steps: the email service, the
 * one-time code generator, the message provider, limits on failed attempts and code lifetime, case
 * sensitivity of the code comparison, HTML sending, and optional masking of the address in REST
 * responses. Being abstract, it is used through subclasses, which pass their values to the
 * protected constructor together with the inherited interactive step settings. Lombok getters
 * expose the fields. Two hand-written accessors convert the validity seconds to a Duration and
 * wrap the nullable masking settings in an Optional.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.email;

import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.common.application.configuration.masking.MaskingConfig;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.EmailMessageProviderConfig;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@NoArgsConstructor(force = true)
@Getter
public abstract class EmailVerificationStepConfigBase extends AbstractInteractiveFlowStepConfig {

	/**
	 * Required; the no-argument constructor leaves it null.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			displayName = "Email Service",
			description = "Email service for sending emails.",
			optional = false
	)
	private EmailService emailService;

	/**
	 * Per its description, restarting the flow yields a fresh code each time, so the code length
	 * bounds how well repeated guessing is resisted.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			displayName = "OTP Generator",
			description = "Secret string generator to create the OTP. "
					+ "Make sure that the code is long enough to prevent brute-force attacks "
					+ "(by restarting the flow multiple times).",
			optional = false
	)
	private SecretStringGenerator otpGenerator;

	/**
	 * Required; supplies the content of the verification email.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			displayName = "Email Message Provider",
			description = "Creates the Email message content.",
			optional = false
	)
	private EmailMessageProviderConfig emailMessageProvider;

	/**
	 * The annotation declares a minimum of 0 and a default of 1; with 0, per the description, no
	 * failed attempt is allowed before the flow aborts.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@IntegerProperty(
			description = "Number of allowed failed attempts before the flow is aborted.",
			exampleValues = {0, 3, 5},
			minValue = 0,
			defaultValue = 1,
			optional = true
	)
	private int maxFailedAttempts;

	/**
	 * Stored as whole seconds, with a declared minimum of 10 and a default of 300; getOtpValidty
	 * converts it to a Duration.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@IntegerProperty(
			displayName = "OTP Validity [s]",
			description = "Determines how long the OTP is valid (in seconds).",
			exampleValues = {60, 300, 600},
			minValue = 10,
			defaultValue = 300,
			optional = true
	)
	private int otpValidity;

	/**
	 * Defaults to true, so by default an entered code must match the generated one in case as well
	 * as characters.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@BooleanProperty(
			description = "If enabled, the case of characters is considered when matching the entered otp against the generated one.",
			optional = true,
			defaultValue = "true"
	)
	private boolean otpCaseSensitive;

	/**
	 * Per its description, values from untrusted sources must be escaped when HTML is enabled, for
	 * example through a transforming value map provider.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@BooleanProperty(
			description = "<p>If enabled, the verification email will be sent as an HTML mail. Otherwise it will be "
					+ "sent as plain text.</p>"
					+ "<p><strong>Security Warning</strong>: If e-mails are sent as HTML, make sure to properly escape "
					+ "values originating from untrusted sources (such as user input during self-registration). This "
					+ "can be achieved by enabling the property 'Escape Values in HTML'. "
					+ "<p>If a more fine-grained control is required, use a 'Transforming Value Map Provider' with an "
					+ "'HTML String Escaper' to transform all values of the map. (Alternatively, if you want to "
					+ "transform only individual values of a map, use a 'Value Provider Map' with "
					+ "'Transforming String Value Providers'.)</p>",
			displayName = "Send As HTML",
			optional = true,
			defaultValue = "false"
	)
	private boolean sendAsHtml;

	/**
	 * When null, the address is not masked; callers read it through getMaskingSettings.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			description = "Settings for masking the email address in the REST API responses. Please refer to the "
					+ "REST API documentation for further details.<p>If left empty, the email address will not be masked.</p>",
			optional = true
	)
	private MaskingConfig maskingSettings;

	/**
	 * Converts the stored seconds, so 300 becomes a five-minute Duration; Lombok still generates
	 * getOtpValidity returning the raw int, since the names differ.
	 */
	public Duration getOtpValidty() {
		return Duration.ofSeconds(getOtpValidity());
	}

	/**
	 * Because this method exists, Lombok generates no getter of the same name, so callers receive
	 * Optional.empty() instead of null when no masking is configured.
	 */
	public Optional<MaskingConfig> getMaskingSettings() {
		return Optional.ofNullable(maskingSettings);
	}

	// Takes the inherited step settings as well; the masking settings are left unset.
	protected EmailVerificationStepConfigBase(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
			boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
			List<InteractiveGotoTargetConfig> interactiveGotoTargets,
			List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes, EmailService emailService,
			SecretStringGenerator otpGenerator, EmailMessageProviderConfig emailMessageProvider, int maxFailedAttempts,
			int otpValidity, boolean otpCaseSensitive, boolean sendAsHtml) {
		// The ten inherited interactive step settings go to the superclass in its parameter order,
		// and this call must come first.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		// Values are stored as given; the minimums declared in the property annotations are not
		// checked here.
		this.emailService = emailService;
		this.otpGenerator = otpGenerator;
		this.emailMessageProvider = emailMessageProvider;
		this.maxFailedAttempts = maxFailedAttempts;
		this.otpValidity = otpValidity;
		this.otpCaseSensitive = otpCaseSensitive;
		this.sendAsHtml = sendAsHtml;
	}
}
