package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginMapPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * This authenticator combines two authenticators and calls them in sequence. It can be used to combine for example
 * username/password authentication with another authentication step.
 * <p>
 * First, the first authenticator is called. If authentication with the first authenticator succeeds (or only a password
 * change is enforced), the second authenticator is called. The second authenticator can also depend on user data. So a
 * user dependent second authentication step can be implemented easily.
 * <br/>
 * <i>Example:</i> Username and password verification in the first step and token verification in the second step for
 * user A but challenge-response authentication for user B.
 * </p>
 * <p>
 * The first authenticator must be one that accepts credentials with a user name (<class>UserCredential</class> or
 * subclass).<br/>
 * The second authenticator is then called for the first time with the credential that was passed to the first
 * authenticator in the first step. This is always a credential with a user name.
 * </p>
 * <p>
 * The overall authentication is considered to be successful if (and only if) the first authentication step succeeds (or
 * a password change is required) and the second authentication step succeeds. The resulting authentee returned with the
 * successful authentication result is a combination of the results from both authenticators. The set of roles contains
 * both roles from the first and the second authenticator. The context data container contains both the data from the
 * first and the second authenticator. If a key in the context data container is used in both the results from the first
 * and the second authenticators, then the value from the second authenticator's result overwrites the one from the
 * first. If the first and the second authenticators provide a different user name in the authentee object, the one
 * from the second authenticator is used.
 * </p>
 * <p>
 * Be careful when using authenticator plug-ins that automatically adjust user information after successful or failed
 * authentication. If an authenticator, for example, resets the number of failed logins after successful authentication,
 * it will not produce what you want when used as first authenticator. It would reset the number of failed logins even
 * if the second authentication step fails. Most authenticators provided by Airlock IAM allow to turn off automatic used
 * data updates for this purpose. Make sure to configure them accordingly when using them as part of a bigger
 * authentication process with this plug-in.
 * </p>
 * <p>
 * <i>Typical example application</i>: Check username and password against a directory or database and then check a
 * third credential (token, smart card, matrix card) with a separate, used-dependent authentication mechanism.</p>
 * <p>For the configured authenticator plugins used in the second step, a channel-prefix can be configured (optionally).
 * If configured, this prefix is prepended to the current channel when loading the plugins. This is useful for example
 * when two authentiators use the same plugin with different configuration sets or if the an authenticator plugin is
 * used multiple times with a different configuration.</p>
 * <p>If a user persister is configured (this is mandatory if different second authenticator plugins are configured), it
 * is also consulted to check whether the user is locked or if a password change is required after the first
 * authenticator said ok. This is useful if the first authenticator does not support these concepts.</p>
 * <p>The plugin writes the canonical class name description (including packages) of the authenticator plugin used in
 * the second step into the context data container of the authentication result. The information is written into the
 * context data container as soon as the second authenticator is defined (i.e. after successful authentication with
 * first authenticator). The class name is stored under the key <code>authPluginClassName
 * </code><br/>A short description of the second authentication method (and only the second one) is stored under the key
 * <code>authMethodShortDesc </code>. This information may be used by callers.</p>
 */
@Plugin(description = "This authenticator combines two authenticators and presents them as one. It is can be used to "
		+ "combine for example username/password authentication with another authentication step.<p> First, the first "
		+ "authenticator is called. If authentication with the first authenticator succeeds (or only a password change "
		+ "is enforced), the second authenticator is called. The second authenticator can also depend on user data. "
		+ "Therefore a user dependent second authentication step can be achieved. <br/><i>Example:</i> Username and "
		+ "password verification in the first step and token verification in the second step for user A but challenge-"
		+ "response authentication for user B. </p> <p> The first authenticator must be one that accepts credentials "
		+ "with a user name (<class>UserCredential</class> or subclass).<br/> The second authenticator is then called "
		+ "for the first time with the credential that was passed to the first authenticator in the first step. This is "
		+ "always a credential with a user name. </p> <p> The overall authentication is considered to be successful if "
		+ "(and only if) the first authentication step succeeds (or a password change is required) and the second "
		+ "authentication step succeeds. The resulting authentee returned with the successful authentication result is "
		+ "a combination of the results from both authenticators. The set of roles contains both roles from the first "
		+ "and the second authenticator. The context data container contains both the data from the first and the "
		+ "second authenticator. If a key in the context data container is used in both the results from the first and "
		+ "the second authenticators, then the value from the second authenticator's result overwrites the one from the "
		+ "first. If the first and the second authenticators provide a different user name in the authentee object, the "
		+ "one from the second authenticator is used.</p> <p> Be careful when using authenticator plug-ins that "
		+ "automatically adjust user information after successful or failed authentication. If an authenticator, for "
		+ "example, resets the number of failed logins after successful authentication, it will not produce what you "
		+ "want when used as first authenticator. It would reset the number of failed logins even if the second "
		+ "authentication step fails. Most authenticators provided by Airlock IAM allow to turn off automatic used data "
		+ "updates for this purpose. Make sure to configure them accordingly when using them as part of a bigger "
		+ "authentication process with this plug-in.</p> <p> <i>Typical example application</i>: Check username and "
		+ "password against a directory or database and then check a third credential (token, smart card, matrix card) "
		+ "with a separate, used-dependent authentication mechanism.</p><p>For the configured authenticator plugins "
		+ "used in the second step, a channel-prefix can be configured (optionally). If configured, this prefix is "
		+ "prepended to the current channel when loading the plugins. This is useful for example when two "
		+ "authentiators use the same plugin with different configuration sets or if the an authenticator plugin is "
		+ "used multiple times with a different configuration.</p><p>If a user persister is configured (this is "
		+ "mandatory if different second authenticator plugins are configured), it is also consulted to check whether "
		+ "the user is locked or if a password change is required after the first authenticator said ok. This is useful "
		+ "if the first authenticator does not support these concepts.</p><p>The plugin writes the canonical class name "
		+ "description (including packages) of the authenticator plugin used in the second step into the context data "
		+ "container of the authentication result. The information is written into the context data container as soon "
		+ "as the second authenticator is defined (i.e. after successful authentication with first authenticator). The "
		+ "class name is stored under the key <code>authPluginClassName </code><br/>A short description of the second "
		+ "authentication method (and only the second one) is stored under the key <code>authMethodShortDesc </code>. "
		+ "This information may be used by callers.</p>")
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" }, openGroups = "Basic Settings")
@NoArgsConstructor
public class MetaAuthenticator extends BaseMetaAuthenticator {

	private static final ELogger LOG = ELoggerFactory.getLogger(MetaAuthenticator.class);

	// Authenticator for the first step, handed to the base class through getFirst().
	@PluginProperty(description = "The plug-in class name of the authenticator to be used in the first step. "
			+ "The authenticator must accept a credential with a username (<class>UserCredential</class> or subclass) when called for the first time.",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private Authenticator first;

	// Used whenever no selector is present or the selector has no entry in
	// secondAuthenticatorsByAuthMethod.
	@PluginProperty(description = "The plugin to be used in the second step by default. "
			+ "<p>All specified second authenticators must accept a credential with a username only (<class>UserCredential</class>) "
			+ "when called for the first time.</p>" + "<p>The default authenticator is used when no "
			+ "second authenticators is found for a given authentication method identifier.</p>",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private Authenticator defaultSecondAuthenticator;

	// Keys are auth method identifiers compared with the selector value. Configuring any entry
	// makes a user persister mandatory (see checkPersisterRequired).
	@PluginMapProperty(description = "A map of auth method identifiers to authenticator plugins used in the second step. "
			+ "<p>All specified second authenticators must accept a credential with a username "
			+ "only (<class>UserCredential</class>) when called for the first time.</p>"
			+ "<p>If no authenticator is found for the chosen method identifier the default "
			+ "second authenticator is used.<p>"
			+ "The key in the map corresponds to the authentication method identifier "
			+ "(e.g. \"MTAN\" or \"EMAIL\") which must be chosen identically in all Airlock IAM modules for each authentication method. "
			+ "Example values are: "
			+ "<ul>" + "<li>PASSWORD</li>" + "<li>MATRIX</li>" + "<li>MTAN</li>" + "<li>OATH_OTP</li>"
			+ "<li>CERTIFICATE</li>" + "<li>EMAILOTP</li>" + "<li>SECURID</li>" + "<li>SECOVID</li>" + "</ul>"
			+ "</p>",
			optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private Map<String, Authenticator> secondAuthenticatorsByAuthMethod;
	// Property name used by the configuration validator to read the map. It must stay equal to the
	// field name above.
	public static final String SECOND_AUTHENTICATORS_BY_AUTHMETHOD_FIELD = "secondAuthenticatorsByAuthMethod";

	// Names a context-data key of the user. When this is non-blank, it replaces the user's auth
	// method as the selector for the second step.
	@StringProperty(description = "Optional property used to select the second authenticator from a list of authenticators (see "
			+ "properties \"second.XXX\") based on the context data of the user instead of the user's auth-method field. This property specifies "
			+ "the name of a context data value selecting the authenticator for the second authentication step. This property is now "
			+ "obsolete and exists to be backwards compatible with Airlock IAM releases before the introduction of the user's auth method field. "
			+ "If neither this property nor the user's auth method field is specified, the authenticator specified by property <code>second</code> is always used.",
			optional = true,
			exampleValues = "auth_method")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String secondAuthenticatorSelector;

	// Builder constructor for programmatic creation. The shared settings go to the base class, and
	// the step authenticators and selector are kept here.
	@Builder
	protected MetaAuthenticator(final int maxFailedLogins, final boolean displayLastLoginTimestamp,
			final boolean useUsernameFromUserPersister,
			final List<UserValidator> additionalUserValidators, final UserPersister userPersister,
			final Authenticator first,
			final Authenticator defaultSecondAuthenticator,
			final Map<String, Authenticator> secondAuthenticatorsByAuthMethod,
			final String secondAuthenticatorSelector) {
		super(maxFailedLogins, displayLastLoginTimestamp, useUsernameFromUserPersister, additionalUserValidators, userPersister);
		this.first = first;
		this.defaultSecondAuthenticator = defaultSecondAuthenticator;
		this.secondAuthenticatorsByAuthMethod = secondAuthenticatorsByAuthMethod;
		this.secondAuthenticatorSelector = secondAuthenticatorSelector;
	}

	// Configuration-time check. It rejects setups that need a user persister but do not configure
	// one.
	@ConfigurationValidator
	public static void checkConfig(final PluginConfiguration config,
			final ConfigurationEnvironment env,
			final ConfigurationContext context,
			final Environment validationEnvironment)
			throws ConfigurationException {
		checkPersisterRequired(config, env, context);
	}

	private static void checkPersisterRequired(final PluginConfiguration config,
			final ConfigurationEnvironment env,
			final ConfigurationContext context)
			throws ConfigurationException {
		// Each of the three checks below applies only when no user persister is configured. The
		// first rule that is broken throws, so only one violation is reported per validation.
		final boolean persisterPresent = PluginPropertyValueReader.effectivePluginPropertyValue(config,
				"userPersister", env, context) != null;
		if (!persisterPresent) {
			// persister required if secondary authenticators by auth method are defined
			final Map<?, ?> secondAuths = PluginMapPropertyValueReader.effectivePluginMapPropertyValue(config,
					SECOND_AUTHENTICATORS_BY_AUTHMETHOD_FIELD, env, context);
			// An empty map of second authenticators needs no persister. Any entry at all makes one
			// mandatory.
			if (!secondAuths.isEmpty()) {
				throw new PropertyConstraintViolationException(
						"userPersister",
						config, env, context,
						"A user persister is required if \"second authenticators by auth method\" are configured.");
			}
			// persister required if max failed logins is configured and should be used
			final Integer value = IntegerPropertyValueReader.effectiveIntegerConfigValue(config,
					"maxFailedLogins", env, context);
			// A missing value or a value of zero or less means the failed-login limit is not used.
			// A value such as 3 requires a persister.
			if (value != null && value > 0) {
				throw new PropertyConstraintViolationException(
						"userPersister",
						config, env, context,
						"A user persister is required if \"max failed logins\" is configured and > 0.");
			}
			// persister required if second authenticator selector is defined in any way
			if (StringUtils.isNotBlank(config
					.getSimplePropertyConfigurationValue("secondAuthenticatorSelector", env, context))) {
				throw new PropertyConstraintViolationException(
						"userPersister",
						config, env, context,
						"A user persister is required if a \"second authenticator selector\" is configured.");
			}
		}
	}

	// Returns true for every session, result and user, so this authenticator never opts out of
	// updating failed logins.
	@Override
	protected boolean isUpdateFailedLogins(final TwoFactorAuthenticator.TwoFactorAuthenticatorSession session,
			final AuthenticationResult result,
			final PersistentUser userData) {
		return true;
	}

	// Without a user record no selector can be read, so the default second authenticator is
	// chosen.
	@Override
	protected Authenticator resolveSecondAuthenticator(final String username,
			final PersistentUser user) {
		String authSelector = null;
		if (user != null) {
			authSelector = getSecondAuthenticatorValue(user);
		}
		final Authenticator secondAuthenticator = findSecondAuthenticator(authSelector);
		// The log names the concrete class chosen and the selector used, or "[none]" when there
		// was no selector.
		LOG.info(LogTypes.SERVER_INFO_SYS, "Using authenticator " + secondAuthenticator.getClass().getName()
				+ " as second authenticator for user \"" + username + "\" (selected by authenticator selector "
				+ (authSelector == null ? "[none]" : "\"" + authSelector + "\"") + ").");
		return secondAuthenticator;
	}

	// Falls back to the default second authenticator when the selector is null or has no entry in
	// the map. For example, selector "MTAN" with no "MTAN" key gives the default.
	private Authenticator findSecondAuthenticator(final String selector) {
		if (selector != null) {
			final Authenticator candidate = getSecondAuthenticators().get(selector);
			if (candidate != null) {
				return candidate;
			}
		}
		return getSecond();
	}

	// Precedence: a non-blank configured selector wins over the user's auth method. If the
	// selector is set but the user's context data lacks that key, the result is null and the auth
	// method is not consulted. The caller then uses the default second authenticator.
	private String getSecondAuthenticatorValue(final PersistentUser user) {
		// consider that the Value could be not a string
		String authSelector;
		if (StringUtils.isNotBlank(getSecondAuthenticatorSelector())) {
			// get property value from context data, if present
			final Object value = user.getContextData().get(getSecondAuthenticatorSelector());
			// Context values need not be strings, so toString() turns them into a map key. For
			// example, an Integer 2 looks up the key "2".
			authSelector = value == null ? null : value.toString();
		} else if (StringUtils.isNotBlank(user.getAuthMethod())) {
			// get property value from authmethod property
			authSelector = user.getAuthMethod();
		} else {
			authSelector = null;
		}
		return authSelector;
	}

	// Supplies the first-step authenticator to the base class.
	@Override
	protected Authenticator getFirst() {
		return first;
	}

	private Authenticator getSecond() {
		return defaultSecondAuthenticator;
	}

	Map<String, Authenticator> getSecondAuthenticators() {
		return secondAuthenticatorsByAuthMethod;
	}

	private String getSecondAuthenticatorSelector() {
		return secondAuthenticatorSelector;
	}

	// Reports the legacy META_AUTHENTICATOR value as this plugin's class context value.
	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.META_AUTHENTICATOR;
	}
}
