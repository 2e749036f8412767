/*
 * Configuration for an interactive authentication-flow step that displays a session-identifying QR
 * code, so a user can authenticate by scanning it instead of entering a username. The annotated
 * fields describe the step's settings to the plugin configuration. Instances come from either a
 * no-args constructor or a Lombok builder constructor; the builder hands the common step settings
 * to the base class and stores the QR-specific ones itself. Accessors expose the QR validity, the
 * renewal limit and the timeout target. The timeout target is also reported as an internal goto
 * target. Cooldown settings are derived by combining the shared 2FA settings' cooldown duration
 * with this step's own respect flag.
 */
package com.taldezo.iam.authentication.application.configuration.airlock2fa;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FACooldownSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.Airlock2FAMessageProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@Plugin(description = """
		<p>Step for Airlock 2FA Usernameless QR Code authentication.</p>\
		<p>This step allows authentication without requiring the user to enter their username. Instead, a QR code (identifying the session) is displayed on the login page and can be scanned by any user with the Airlock 2FA app. \
		The app then authenticates this session on the server and thus enables Airlock IAM to connect the browser session with the user who scanned the QR code.</p>""", displayName = "Airlock 2FA Usernameless Authentication Step")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(openGroups = "Basic Settings", groupSequence = {
		"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"
})
@NoArgsConstructor
public class Airlock2FAUsernamelessQrCodeAuthenticationStepConfig
		extends AbstractInteractiveFlowStepConfig
		implements StepConfigForAuthenticationFlows {

	// Holds the same text as the displayName in the Plugin annotation above.
	public static final String AIRLOCK_2FA_USERNAMELESS_QR_CODE_AUTHENTICATON_STEP_PLUGIN_NAME = "Airlock 2FA Usernameless Authentication Step";

	// Mandatory and resolved from the global settings reference. getCooldownSettings dereferences
	// it without a null check, so it must be set before that call.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(displayName = "Airlock 2FA Settings", description =
			"Settings of Airlock 2FA.", optional = false, globalPluginReference = "globalAirlock2FASettings")
	private Airlock2FASettings airlock2faSettings;

	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(description = """
			<p>Creates the message that will be displayed on the user's device when using Usernameless QR Code.
			If no message provider is configured, the default title of Futurae will be shown (without any additional information items).</p>
			<p>Note that since no user ID is known when creating a username-less QR code, no message providers relying on user-specific data can be used.</p>""", optional = true)
	private Airlock2FAMessageProviderConfig messageProvider;

	// The builder constructor copies this int unchecked. Neither the annotation's default of 60
	// nor its 30 to 120 range is applied on that path, so a builder that never sets it yields 0.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@IntegerProperty(description = "The amount of time a QR Code is valid in seconds.", displayName = "QR Code Validity [s]", optional = true,
			defaultValue = 60, minValue = 30, maxValue = 120, exampleValues = {30, 60, 120})
	private int qrCodeValidity;

	// Only a lower bound of 0 is declared, so any non-negative renewal count passes the
	// annotation's limits.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@IntegerProperty(description = """
			The maximum number of times the QR code is renewed, which means that it is replaced by an unrelated new QR code.\s\
			<p>QR codes will be renewed already before they expire. \
			This ensures that users can complete ongoing authentication seamlessly even if they scan a QR code shortly before it is refreshed.</p>\
			<p>Fewer renewals do not lead to enhanced security. The only reason not to renew indefinitely is to save server resources.</p>""", displayName = "Maximum QR Code Renewals",
			optional = true, defaultValue = 10, minValue = 0, exampleValues = { 0, 5, 10 })
	private int maxRenewals;

	// May stay null. Every accessor and getInternalGotoTargets handle that case explicitly.
	@PluginProperty(description = "The ID of the target step to go to on timeout.",
			displayName = "Timeout Goto Target", optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private StepIdConfig timeoutGoto;

	// The annotation default is true, but a Lombok builder that never sets this primitive passes
	// false. Builder-created configs therefore ignore the cooldown unless they set it explicitly.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@BooleanProperty(description = """
			<p>If enabled, devices in cooldown cannot be used for authentication.</p>\
			<p>If disabled, the step ignores the "Cooldown Period" for new devices configured in the "Airlock 2FA Settings". \
			This is typically used for authentication steps that protect low-risk applications, such as a portal page, which can also be accessed using devices in cooldown.</p>\
			<p>If no "Cooldown Period" is defined, enabling this property has no effect.</p>""",
			displayName = "Respect Cooldown Period", optional = true, defaultValue = "true")
	private boolean respectCooldownPeriod;

	@Override
	public List<StepIdConfig> getInternalGotoTargets() {
		// Returns no targets when no timeout target is configured, and otherwise a one-element
		// list holding it. The null check is needed because List.of rejects null elements.
		return timeoutGoto == null ? Collections.emptyList() : List.of(timeoutGoto);
	}

	// Builds a fresh settings object on each call rather than caching one.
	public Airlock2FACooldownSettings getCooldownSettings() {
		// For example, a cooldown duration taken from the global settings together with
		// respectCooldownPeriod=false yields settings carrying that duration, flagged so the step
		// does not enforce it.
		return new Airlock2FACooldownSettings(airlock2faSettings.getCooldownDuration(), respectCooldownPeriod);
	}

	@Builder
	public Airlock2FAUsernamelessQrCodeAuthenticationStepConfig(FlowConditionConfig skipCondition,
			FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
			@Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
			List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes, Airlock2FASettings airlock2faSettings,
			Airlock2FAMessageProviderConfig messageProvider, int qrCodeValidity, int maxRenewals,
			StepIdConfig timeoutGoto, boolean respectCooldownPeriod) {
		// The common step settings go to the abstract base constructor, and the step-specific
		// fields are assigned after it returns.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		this.airlock2faSettings = airlock2faSettings;
		this.messageProvider = messageProvider;
		this.qrCodeValidity = qrCodeValidity;
		this.maxRenewals = maxRenewals;
		this.timeoutGoto = timeoutGoto;
		this.respectCooldownPeriod = respectCooldownPeriod;
	}

	public Airlock2FASettings getAirlock2faSettings() {
		return airlock2faSettings;
	}

	public int getQrCodeValidity() {
		return qrCodeValidity;
	}

	public int getMaxRenewals() {
		return maxRenewals;
	}

	// Returns null when no timeout target was configured. Callers must handle that case, as
	// getInternalGotoTargets does.
	@Nullable
	public StepIdConfig getTimeoutGoto() {
		return timeoutGoto;
	}

}
