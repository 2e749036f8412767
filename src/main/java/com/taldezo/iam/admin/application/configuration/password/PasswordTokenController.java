/*
 * Configures the password token controller and hands its settings to admin-side code. Values reach
 * the fields through the plugin properties or the Lombok builder. Most methods read
 * `passwordSettings` and `getUserStore` reads `userStore` without a null check, so both required
 * properties must be set before any of them is called. Password generation prefers the dedicated
 * generator config, wrapped with the acting administrator and language, and otherwise falls back
 * to the generator in the password settings. `getPasswordService` pushes the effective policy into
 * the service each time it is called. The configured identifier becomes the authentication method
 * id, while the controller id stays fixed.
 */
package com.taldezo.iam.admin.application.configuration.password;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.domain.model.user.CorrespondenceLanguage;
import com.taldezo.iam.core.application.configuration.password.AdminappPasswordResetConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.PasswordSettings;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

import static com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId.authMethodId;

/**
 * Every `groupIdentifier` on the properties below must match one of these names exactly. The
 * delete-session group is written through a constant so the two group lists cannot drift apart.
 */
@Plugin(description = "Token controller used to display password information, generate and set the password of a user.")
@Groups(
		groupSequence = {
				"Basic Settings",
				PasswordTokenController.DELETE_SESSION_TOKEN_SETTINGS,
				"Advanced Settings"
		},
		openGroups = {
				"Basic Settings",
				PasswordTokenController.DELETE_SESSION_TOKEN_SETTINGS
		}
)
@Builder @NoArgsConstructor @AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PasswordTokenController implements TokenController {

	private static final ELogger LOG = ELoggerFactory.getLogger(PasswordTokenController.class);

	// Annotation values must be compile-time constants, which is why this name is a static final
	// String rather than an inline literal used in two places.
	static final String DELETE_SESSION_TOKEN_SETTINGS = "Delete Session Token Settings";
	// Fixed controller id returned by `getTokenControllerId`. It is also the default for
	// `identifier`, but a configured identifier may differ from it.
	public static final String ID = "PASSWORD";

	// Required property. The permission checks, the policy, the service and the fallback generator
	// are all read from it.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			description = "Defines the most commonly used password settings.",
			optional = false,
			globalPluginReference = "globalPasswordSettings")
	PasswordSettings passwordSettings;

	// Only stored here and exposed through `isAutoOrderPassword`. It defaults to false when not
	// configured.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@BooleanProperty(
			description = "Set this flag to true to automatically order a password when a new user is created.",
			optional = true,
			defaultValue = "false"
	)
	boolean autoOrderPassword;

	// Left null when not configured. That null is what `hasPasswordResetSelfService` tests and
	// what the Optional getter turns into an empty result.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			description = "Configures a plugin that allows an admin to trigger a password reset service for a user: "
					+ "an email will be sent to the user, containing a link to change the password. "
					+ "The corresponding password reset self-service must be configured in the Loginapp, where the "
					+ "process can be completed by the user.",
			optional = true
	)
	@PluginPropertyLicenseRestriction(moduleAffiliation = "PasswordSelfService")
	AdminappPasswordResetConfig passwordResetSelfService;

	// A non-null value enables password generation even if the password settings disallow it. It
	// also decides whether a renderer exists and which generator `getPasswordSecretGenerator`
	// returns.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginProperty(
			description = "If defined, the administrator may generate a new password for the user. Depending on the "
					+ "configura"
					+ "tion of the generator, the generated password is displayed or a password renderer plugin is "
					+ "called in order to generate (and e.g. print) a password letter.",
			optional = true
	)
	PasswordGeneratorConfig passwordGenerator;

	// Defaults to `ID`. Through `getConfiguredId` it becomes the authentication method id, so
	// changing it changes how password credentials are keyed.
	@TokenControllerId
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@StringProperty(
			description = "<p>Identifier for the password credential. This is used as value in the authentication "
					+ "method field in the persistence layer. "
					+ "Make sure this value is the same (for password credentials) in all Airlock IAM components.</p>"
					+ "<p>Make sure the identifier is unique among all configured token controllers.</p>"
					+ "<p>The identifier is also used as key to translate the display name of this "
					+ "token controller. The key is assembled as follows: "
					+ "<code>edituserpage.cred.XYZ.title</code> (where XYZ is the identifier).</p>",
			optional = true,
			defaultValue = ID,
			suggestedValues = { ID,
					"PWD" })
	String identifier;

	// Required property. `getUserStore` unwraps the store from this provider on each call.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@PluginProperty(
			description = "<p>The user store is used to read and write password information for each user\n" +
					"(order flag, latest password change, information used for policy enforcement, etc.).\n" +
					"This is usually the same user store that is used to load and write user detail information.</p>\n" +
					"<p>There are two ways to \"store\" new passwords:\n" +
					"\t<ul>\n" +
					"\t\t<li>Using a password service. This method is chosen if a password service is defined " +
					"(in the Password Settings).</li>\n" +
					"\t\t<li>Using this user store: This method is chosen if no password service is defined.</li>\n" +
					"\t</ul>\n</p>",
			optional = false,
			globalPluginReference = "globalUserStore")
	UserStoreProvider userStore;

	// Defaults to true when the property is absent.
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@BooleanProperty(
			description = "Enable this property to display the order flag and the password letter generation date.",
			optional = true,
			defaultValue = "true")
	boolean showLetterAttributes;

	@Override
	public AuthenticationMethodId getConfiguredId() {
		// With the suggested value "PWD", the method id is PWD, while `getTokenControllerId` still
		// returns PASSWORD.
		return authMethodId(identifier);
	}

	@Override
	public String getTokenControllerId() {
		// Constant regardless of the configured identifier.
		return ID;
	}

	public boolean mayAdminSetPassword() {
		return passwordSettings.isAdminMaySetPassword();
	}

	public boolean isPasswordGenerationEnabled() {
		// Either source suffices. For example, settings that forbid generation combined with a
		// configured `passwordGenerator` still give true.
		return passwordSettings.isAdminMayGeneratePassword() || passwordGenerator != null;
	}

	public boolean hasPasswordResetSelfService() {
		return passwordResetSelfService != null;
	}

	public UserStore getUserStore() {
		return userStore.getUserStore();
	}

	public PasswordPolicy getPasswordPolicy() {
		// A missing policy is replaced by the shared null-object policy, so callers and
		// `getPasswordService` never receive null.
		if (passwordSettings.getPasswordPolicy() != null) {
			return passwordSettings.getPasswordPolicy();
		}
		return NullPasswordPolicy.NULL_PASSWORD_POLICY;
	}

	public PasswordService getPasswordService() {
		// The effective policy is set on the service before it is returned. The checked
		// `PasswordServiceException` is rethrown as the unchecked `ViolationException`.
		PasswordService service = passwordSettings.getPasswordService();
		try {
			service.setPasswordPolicy(getPasswordPolicy());
		}
		catch (PasswordServiceException e) {
			throw new ViolationException(e);
		}
		return service;
	}

	public boolean hasPasswordRenderer() {
		// A renderer can only come from the dedicated generator config, so without one the answer
		// is false.
		if (passwordGenerator != null) {
			return passwordGenerator.isRendererConfigured();
		}
		return false;
	}

	public SecretStringGenerator getPasswordSecretGenerator(CurrentAdministrator admin, CorrespondenceLanguage lang) {
		// The dedicated generator takes precedence. The settings' generator is used only when
		// `passwordGenerator` is null.
		if (passwordGenerator != null) {
			return new PasswordTokenControllerGeneratorWrapper(passwordGenerator, admin, lang);
		}
		return passwordSettings.getPasswordGenerator();
	}

	public PasswordSettings getPasswordSettings() {
		return passwordSettings;
	}

	public boolean isAutoOrderPassword() {
		return autoOrderPassword;
	}

	public Optional<AdminappPasswordResetConfig> getPasswordResetSelfService() {
		// Empty when no reset self-service is configured.
		return Optional.ofNullable(passwordResetSelfService);
	}

	public boolean showLetterAttributes() {
		return showLetterAttributes;
	}

	// Adapts `PasswordGeneratorConfig` to `SecretStringGenerator` by capturing the administrator
	// and correspondence language at creation. This lets the caller pass only the user bean later.
	@AllArgsConstructor
	@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
	private static final class PasswordTokenControllerGeneratorWrapper implements SecretStringGenerator {
		PasswordGeneratorConfig config;
		CurrentAdministrator administrator;
		CorrespondenceLanguage correspondenceLanguage;

		@Override
		public String createString(AuthUserBean userBean) {
			// The language is resolved per user from that user's context data at generation time,
			// not when the wrapper is built.
			return config.generateNewPassword(userBean,
					correspondenceLanguage.determineLanguage(userBean.getContextData()),
					administrator);
		}
	}
}
