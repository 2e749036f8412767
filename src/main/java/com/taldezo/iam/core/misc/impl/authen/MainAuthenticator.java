/*
 * Supplies a fixed first step, an optional fixed second step, a user persister and a stealth flag
 * to StealthAuthenticatorBase through overridden hooks. This class adds no authentication logic of
 * its own. Limits such as maxFailedLogins and the additional user validators are passed straight
 * to the base constructor. A static configuration validator checks the stealth setup against the
 * other properties only when stealth mode is effectively enabled.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.util.List;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Standard Authenticator for Airlock IAM/Login."
		+ " <p>This is used for simple username/password authentication or for combining"
		+ " a password authenticator with a second authentication step"
		+ " (e.g. mTAN, Cronto, OTP, matrix card, mobile app token, etc.).</p>")
@Groups(
		groupSequence = { "Basic Settings", "Advanced Settings" },
		openGroups = "Basic Settings")
@NoArgsConstructor
public class MainAuthenticator extends StealthAuthenticatorBase {

	// Required; getFirst returns it unchanged to the base class.
	@PluginProperty(
			description = "The password authenticator for the first step. ",
			optional = false,
			displayName = FIRST_AUTH_STEP_DISPLAY_NAME)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private FirstAuthenticationStep first;
	// Used as the display name of the first property.
	public static final String FIRST_AUTH_STEP_DISPLAY_NAME = "First";

	// May be null when not configured; resolveSecondAuthenticator then returns null.
	@PluginProperty(
			description = "The optional second authenticator verifies a second"
					+ " token after successful password verification.",
			optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SecondAuthenticationStep second;
	// Must match the field name because the validators read the second step's configuration by
	// this key.
	public static final String SECOND_FIELD = "second";

	// Handed to the base class through getUserPersister.
	@PluginProperty(description = "<p>The user persister used to update latest-login dates"
			+ " and number of failed logins (and some other fields if present).</p>"
			+ "<p>This assumes that the first and the second authentication steps"
			+ " do not update the information.</p>"
			+ "<p>The persister is also used to check whether the user is locked or a password change is enforced."
			+ " The persister does not load any roles; this must be performed by the enclosed authenticators.</p>",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private UserPersister userPersister;

	// Only the configured value is kept here; the consistency rules for it are enforced in
	// checkStealthModeConfig.
	@BooleanProperty(
			description = "<p><p>Enables the \"Stealth Mode\": if enabled and"
					+ " the overall authentication process fails,"
					+ " the authentication process does not give away information about whether"
					+ " the first or the second factor was wrong.</p>"
					+ "<p>This mode increases security by preventing attacks on passwords"
					+ " (since not even a small number of potential passwords can be tested for a given user)"
					+ " and prevents user enumeration under certain conditions"
					+ " (i.e. when the simulation of the second factor cannot be distinguished"
					+ " from the real authentication).</p>"
					+ "<p>However, note that legitimate users get less information about what went wrong during"
					+ " the authentication process, which could lead to increased help desk demand.</p></p>"
					+ "<p>Not all authenticaton steps support this mode.</p>",
			displayName = ENABLE_STEALTH_MODE_DISPLAY_NAME,
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean enableStealthMode;
	// Used both to read the stealth flag from configuration and as the property reported when the
	// second step is missing.
	public static final String ENABLE_STEALTH_MODE_FIELD = "enableStealthMode";
	public static final String ENABLE_STEALTH_MODE_DISPLAY_NAME = "Enable Stealth Mode";

	// The first four arguments go to the base class; the rest set this class's fields, none of
	// which are checked here.
	@Builder
	protected MainAuthenticator(int maxFailedLogins, boolean displayLastLoginTimestamp,
			boolean useUsernameFromUserPersister,
			List<UserValidator> additionalUserValidators, FirstAuthenticationStep first,
			SecondAuthenticationStep second, UserPersister userPersister,
			boolean enableStealthMode) {
		super(maxFailedLogins, displayLastLoginTimestamp, useUsernameFromUserPersister,
				additionalUserValidators);
		this.first = first;
		this.second = second;
		this.userPersister = userPersister;
		this.enableStealthMode = enableStealthMode;
	}

	// Ignores username and user, so every user gets the same second step, which may be null.
	@Override
	protected SecondAuthenticationStep resolveSecondAuthenticator(String username,
			PersistentUser user) {
		return second;
	}

	@Override
	protected FirstAuthenticationStep getFirst() {
		return first;
	}

	@Override
	protected UserPersister getUserPersister() {
		return userPersister;
	}

	@Override
	public boolean isStealthModeEnabled() {
		return enableStealthMode;
	}

	// Does nothing unless stealth mode is effectively on. Otherwise the checks run in order:
	// second step present, second step of stealth type, plugin reports stealth support, and
	// last-login display off. The first failing check throws.
	@ConfigurationValidator
	public static void checkStealthModeConfig(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		if (isStealthModeEnabled(config, env, context)) {
			assureSecondAuthenticator(config, env, context);
			assureSecondIsStealth(config, env, context);
			assureDisplayLastLoginTimestampIsOff(config, env, context);
		}
	}

	// Reads the base class property by its string key "displayLastLoginTimestamp" and reports the
	// violation against that property.
	private static void assureDisplayLastLoginTimestampIsOff(PluginConfiguration config,
			ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		if (BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
				"displayLastLoginTimestamp", env, context)) {
			throw new PropertyConstraintViolationException("displayLastLoginTimestamp",
					config, env, context,
					"If stealth mode is enabled, displaying the last login timestamp is not possible"
							+ " because it would reveal information to attackters.");
		}
	}

	// A null effective value means no second step is configured; the error is attributed to the
	// stealth flag because it is the flag that makes the step mandatory.
	private static void assureSecondAuthenticator(PluginConfiguration config,
			ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		if (PluginPropertyValueReader.effectivePluginPropertyValue(config, SECOND_FIELD, env,
				context) == null) {
			throw new PropertyConstraintViolationException(ENABLE_STEALTH_MODE_FIELD,
					config, env, context,
					"If stealth mode is enabled, a second authenticator is required.");
		}
	}

	// Effective value, so defaults and environment-specific overrides are taken into account.
	private static boolean isStealthModeEnabled(PluginConfiguration config,
			ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		return BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
				ENABLE_STEALTH_MODE_FIELD, env, context);
	}

	// Two stages: the configured plugin type must be a StealthSecondAuthenticationStep, then the
	// plugin instance itself is checked for support.
	private static void assureSecondIsStealth(PluginConfiguration config,
			ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
		PluginPropertyValueReader.assurePluginTypeInProperty(StealthSecondAuthenticationStep.class,
				"Stealth mode is enabled but second authentication step does not support it."
						+ " Either turn off stealth mode or use a different second authentication step.",
				config, env, context, SECOND_FIELD);
		// An InitializeException from the support check is rewrapped as a violation on the second
		// property, keeping the cause.
		try {
			assureStealthSupportInPlugin(
					PluginPropertyValueReader.effectivePluginPropertyValue(config, SECOND_FIELD, env,
							context), env, context);
		} catch (InitializeException e) {
			throw new PropertyConstraintViolationException(SECOND_FIELD,
					config, env, context,
					"The configured second authentication step does not support stealth:"
							+ " the configured plugin reported that it cannot support stealth mode"
							+ " or that it cannot determine whether it supports it.", e);
		}
	}
	
	// Returns the fixed legacy value that identifies this authenticator class.
	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.MAIN_AUTHENTICATOR;
	}
}
