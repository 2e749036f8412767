/*
 * Authenticates users with Airlock 2FA by forwarding each authentication call to an
 * Airlock2FAAuthenticator. The configuration injects the settings, the enabled factor display
 * names, a user persister and a string resource prefix. After activation, init passes this
 * instance to the factory, which builds the delegate. Until then, every forwarding method would
 * meet a null delegate. A static validator checks the factor list against the shared settings
 * before activation.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.factor.application.service.airlock2fa.Airlock2FAAuthenticator;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.infrastructure.service.airlock2fa.Airlock2FAAuthenticatorFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Authenticates users with Airlock 2FA.
 * 
 */
@Plugin(displayName="Airlock 2FA Authenticator",
		description = "Authenticator for Airlock 2FA." 
				+ "<p>Customize the string resource <i>airlock2fa.one-touch.authentication-title</i> "
				+ "to define the text that is displayed after the word \"Approve\" for One-Touch authentications.</p>")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
public final class Airlock2FAAuthenticatorConfig implements CredentialCheckAuthenticator {
	/**
	 * Required. It points at the same global settings plugin that the other Airlock 2FA plugins
	 * reference.
	 */
	@PluginProperty(displayName = "Airlock 2FA Settings", description = "Settings of Airlock 2FA.", optional = false,
			globalPluginReference = "globalAirlock2FASettings")
	private Airlock2FASettings airlock2faSettings;
	
	/**
	 * Holds display names, not factor objects. The framework enforces unique entries, at least one
	 * element and only the three allowed names, and fills in all three in the listed order when
	 * the property is unset. getFactors converts the names.
	 */
	@StringListProperty(
			description = "<p>Priority list of all enabled factors. Only factors that are in this list can be used for authentication.\n"
			+ "The factors are offered in the configured order.</p>\n"
			+ "<p>Online factors (One-Touch and Online QR Code) must come before all other factors.\n"
			+ "It is recommended to include at least one offline factor.</p>\n"
			+ "<p>Available factors:\n"
			+ "  <ul>\n"
			+ "     <li><b>One-Touch</b>: a push message is sent to the user's mobile app, where it must be approved. This is an online factor and will\n"
			+ "         require device selection if the user has multiple devices.</li>\n"
			+ "     <li><b>Passcode</b>: the device (mobile app or hardware token) generates a time-dependent code (OTP) that has to be entered manually.\n"
			+ "     \tThis is an offline factor. No prior device selection is required.</li>\n"
			+ "     <li><b>Offline QR Code</b>: a QR code is returned which has to be scanned by a mobile app or hardware token. The device\n"
			+ "         displays a code (OTP) that must be entered manually. This is an offline factor and will\n"
			+ "         require device selection if the user has multiple devices.</li>\n"
			+ "</ul></p>\n"
			+ "<p>If this plugin is configured in a 'Radius Authentication Service', the only two valid configurations here are: "
			+ "1) One-Touch followed by Passcode or 2) One-Touch.</p>",
			optional = true, defaultValue = {"One-Touch", "Passcode", "Offline QR Code"},
			allowedValues = { "One-Touch", "Passcode", "Offline QR Code" },
					unique = true, minElements = 1)
	private List<String> factors;
	/**
	 * Must equal the field name "factors", because the validator uses it to find the factor list
	 * in the plugin configuration.
	 */
	static final String FACTORS_PROPERTY = "factors";
	
	@PluginProperty(description = "The user persister to access IAM users.", optional = false)
	private UserPersister userPersister;
	
	/**
	 * The default "strings" applies only through the configuration framework. The builder
	 * constructor stores whatever it is given, including null.
	 */
	@StringProperty(optional = true, defaultValue = "strings", description = "Specifies the prefix of the file(s) containing "
			+ "the language dependent string resources.\n"
			+ "Example: If the value of this property is <code>strings</code>, the language dependent files must be\n"
			+ "<code>strings_de.properties</code>, <code>strings_en.properties</code> and so on and the default file must be\n"
			+ "<code>strings.properties</code>.")
	private String stringResourcesFile;
	
	/**
	 * Null until init runs. All four authentication methods below dereference it directly.
	 */
	private Airlock2FAAuthenticator logic;
	
	/**
	 * Lets code build the config with the builder, outside the plugin framework. It only assigns
	 * fields, with no validation and no call to init.
	 */
	@Builder
	public Airlock2FAAuthenticatorConfig(Airlock2FASettings airlock2faSettings, List<String> factors,
			UserPersister userPersister, String stringResourcesFile) {
		this.airlock2faSettings = airlock2faSettings;
		this.factors = factors;
		this.userPersister = userPersister;
		this.stringResourcesFile = stringResourcesFile;
	}
	
	@AfterConfigActivation
	void init() {
		// Receives this fully configured instance, so the factory can read settings, factors and
		// the resource prefix through the public getters.
		logic = Airlock2FAAuthenticatorFactory.createAirlock2FAAuthenticator(this);
	}
	
	/**
	 * Returns a set of all factors that are enabled for usage in this authenticator.
	 * 
	 * @return the factors
	 */
	public Airlock2FAFactorSet getFactors() {
		// Maps each display name through Airlock2FAFactor.ofDisplayName in list order, so the
		// default list produces three factors. A new set is built on every call, so later changes
		// to the list show up.
		return Airlock2FAFactorSet.of(factors.stream().map(Airlock2FAFactor::ofDisplayName).toList());
	}

	public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
			throws AuthenticatorException {
		// Forwards unchanged to the delegate. The same holds for getNextResult,
		// getAuthenticationSession and hasSuitableCredential below.
		return logic.authenticate(session, credentials);
	}

	public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
			Optional<PersistentUser> userData) throws AuthenticatorException {
		return logic.getNextResult(session, credentials, userData);
	}

	@Override
	public AuthenticationSession getAuthenticationSession() {
		return logic.getAuthenticationSession();
	}

	public boolean hasSuitableCredential(final String username) {
		return logic.hasSuitableCredential(username);
	}

	/**
	 * Returns the Airlock 2FA settings that are configured for this authenticator.
	 * 
	 * 
	 * @return the Airlock 2FA settings
	 */
	public Airlock2FASettings getAirlock2faSettings() {
		// Returns the injected settings object itself, not a copy.
		return airlock2faSettings;
	}
	
	/**
	 * Returns the optional prefix of the file containing the language dependent string resources.
	 * 
	 * @return the name of the property file of the string resources
	 */
	public String getStringResourcesFile() {
		return stringResourcesFile;
	}
	
	/**
	 * Checks that the factors are consistent with the remaining Airlock 2FA settings.
	 * 
	 * @param config configuration
	 * @param env configuration environment
	 * @param context configuration context
	 * @param valenv environment
	 * @throws ConfigurationException on illegal configuration
	 */
	@ConfigurationValidator
	public static void validateFactors(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valenv) throws ConfigurationException {
		
		// All factor checks live in Airlock2FASettings. This plugin supplies only the name of its
		// own factor property.
		Airlock2FASettings.validateFactors(config, FACTORS_PROPERTY, env, context);
	}
}
