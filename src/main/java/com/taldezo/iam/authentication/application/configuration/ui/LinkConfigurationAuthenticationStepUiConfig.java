/*
 * Holds the plugin configuration for the extra links and buttons shown on one authentication
 * step's page, and registers itself through the UiForStep entries as the UI for six step
 * configuration types. Lombok generates the getters, the builder and both constructors, while the
 * plugin framework fills the fields by property name. The step is referenced through a
 * StepIdConfig wrapper and only unwrapped to a StepId when getStepId is called, which satisfies
 * the AuthenticationStepUiConfig contract. The three string constants repeat the property field
 * names, so other code can refer to those properties without hard-coding the strings.
 */
package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.authentication.api.application.configuration.password.UsernamePasswordAuthStepConfig;
import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAUsernamelessQrCodeAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.fido.FidoPasswordlessAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.identification.UserIdentifyingFidoStepConfig;
import com.taldezo.iam.authentication.application.configuration.password.PasswordAuthenticationStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.shared.application.configuration.identification.UserIdentifyingStepConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicSelfServiceLinkConfig;
import com.taldezo.iam.flow.ui.application.configuration.UserSelfRegLinkConfig;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForStep;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForSteps;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * This class is used to configure UI links and buttons for an authentication step.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(
		displayName = "Link Configuration Authentication UI",
		description = "User interface configuration for adding links and buttons to authentication flow steps."
				+ " This is supported for:<ol>"
				+ "<li>Username Password Authentication Step</li>"
				+ "<li>Username Password with FIDO Authentication Step</li>"
				+ "<li>User Identification Step</li>"
				+ "<li>Password-only Authentication Step</li>"
				+ "<li>FIDO Passwordless Authentication Step</li>"
				+ "<li>Airlock 2FA Usernameless Authentication Step</li>"
				+ "</ol>")
@UiForSteps({
		// Each entry ties this UI config to one step configuration type. The six entries match in
		// count the six steps named in the Plugin description text, but that text is written
		// separately, so adding a step here means editing both.
		@UiForStep(UsernamePasswordAuthStepConfig.class),
		@UiForStep(UserIdentifyingStepConfig.class),
		@UiForStep(UserIdentifyingFidoStepConfig.class),
		@UiForStep(PasswordAuthenticationStepConfig.class),
		@UiForStep(FidoPasswordlessAuthenticationStepConfig.class),
		@UiForStep(Airlock2FAUsernamelessQrCodeAuthenticationStepConfig.class)
})
public final class LinkConfigurationAuthenticationStepUiConfig implements AuthenticationStepUiConfig {

	// This is a required property. getStepId dereferences it without a null check, so a
	// builder-made instance that leaves it unset throws NullPointerException when getStepId is
	// called.
	@PluginProperty(
			displayName = "Step ID",
			description = "The ID of the step to which this user interface is referring.",
			optional = false)
	private StepIdConfig stepId;

	// The property is optional and may be null. The license restriction makes it depend on the
	// SelfRegistration module affiliation.
	@Nullable
	@PluginProperty(
			displayName = "User Self-Registration Link",
			description = "The user self-registration link to display on the page.",
			optional = true)
	@PluginPropertyLicenseRestriction(moduleAffiliation = "SelfRegistration")
	private UserSelfRegLinkConfig userSelfRegistrationLink;
	// The value must stay equal to the field name userSelfRegistrationLink, because the string
	// refers to that property by name.
	public final static String SELF_REG_LINK_PROPERTY = "userSelfRegistrationLink";

	// The property is optional and may be null, so readers of the getter must handle the missing
	// case.
	@Nullable
	@PluginProperty(
			displayName = "Public Self-Service Link",
			description = "Link to a public self-service to display on the page, e.g. for password reset.",
			optional = true)
	private PublicSelfServiceLinkConfig publicSelfServiceLink;
	public final static String PUBLIC_SELF_SERVICE_LINK_PROPERTY = "publicSelfServiceLink";

	// The list as a whole is optional, but when it is set, minElements = 1 requires at least one
	// application id entry.
	@PluginListProperty(
			displayName = "Additional Authentication Buttons",
			description = "A list of additional flows to display on the page. Can be used to reference SSO (e.g. OAuth 2.0 / OpenId Connect) "
					+ "flows that can be started to authenticate the user.",
			optional = true,
			minElements = 1)
	private List<ApplicationIdConfig> additionalAuthenticationButtons;
	// The constant is named for flows, but its value is the field name
	// additionalAuthenticationButtons, and the two must stay in step.
	public final static String ADDITIONAL_AUTHENTICATION_FLOWS_PROPERTY = "additionalAuthenticationButtons";

	@Override
	public StepId getStepId() {
		// Unwraps the configured StepIdConfig into the domain StepId.
		return stepId.getId();
	}
}
