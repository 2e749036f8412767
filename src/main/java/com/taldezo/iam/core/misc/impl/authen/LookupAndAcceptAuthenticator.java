/*
 * Accepts a UserCredential with no secret check. It looks the user up by name through the
 * persister, fails if the user is locked or invalid, and otherwise succeeds with an authentee
 * built from the stored user. authenticate runs authenticateInternal first and then
 * addResultMetaData, so every result (success or failure) carries the same context keys and the
 * USERNAME method. When doNotUpdateUserStatistics is false, the lookup also writes login counters
 * and dates back through the same persister. The session argument is never read, and
 * getAuthenticationSession hands out an empty one.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
		description = "This authenticator expects credentials of type <code>UserCredential</code> (or subtypes)"
				+ " and responds"
				+ " with \"authentication successful\" if a corresponding user was"
				+ " found and is valid."
				+ " The authentee object returned in the response contains the user's roles and context-data"
				+ " retrieved from the persistency layer."
				+ " This authenticator is stateless (i.e. does not support multiple authentication steps),"
				+ " therefore the use of a session is not expected."
				+ "<p/>"
				+ "An example usage of this plugin is setting it up as the first authenticator of"
				+ " the <class>MetaAuthenticator</class>"
				+ " which allows to merge user roles and context-data with the results of the second authenticator."
				+ "<p>"
				+ "The plugin writes the canonical class name description of this plugin to the context data container."
				+ " The class name is stored under the key <code>authPluginClassName</code>."
				+ " A short description of this authentication method is stored under the key"
				+ " <code>authMethodShortDesc</code>."
				+ " This information may be used by callers."
				+ "</p>",
		displayName = LookupAndAcceptAuthenticator.PLUGIN_DISPLAY_NAME
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LookupAndAcceptAuthenticator implements Authenticator {
	public static final String PLUGIN_DISPLAY_NAME = "Lookup and Accept Authenticator";
	private static final ELogger LOG = ELoggerFactory.getLogger(LookupAndAcceptAuthenticator.class);

	/**
	 * Required for every lookup and, when statistics are updated, for the write-back; persister
	 * failures other than not-found and not-unique surface as AuthenticatorException.
	 */
	@PluginProperty(
			description = "The user persister plugin used to load and store user information. ",
			optional = false)
	private UserPersister userPersister;

	/**
	 * When false, any found user (including locked or invalid ones) gets its statistics changed
	 * and saved; unknown or ambiguous users are never written.
	 */
	@BooleanProperty(
			description = "If this property is set to <code>TRUE</code>,"
					+ " then this authenticator will <i>not</i> update"
					+ " the number of failed logins and the login dates on the persistency layer."
					+ " This makes it suitable for use as a part in a bigger authentication scheme"
					+ " (e.g. as first part with the <class>MetaAuthenticator</class>)",
			defaultValue = "true",
			optional = true)
	private boolean doNotUpdateUserStatistics;

	/**
	 * A new empty session is returned on each call; authenticate ignores whatever session it is
	 * given.
	 */
	@Override
	public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
		return new EmptyAuthenticationSession();
	}

	/**
	 * Null credentials fail with NullPointerException before any lookup; a null session is
	 * accepted because it is not used.
	 */
	@Override
	public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
			throws AuthenticatorException {
		Objects.requireNonNull(credentials);
		return addResultMetaData(authenticateInternal(credentials));
	}

	/**
	 * Mutates and returns the same result object, so failures also carry authPluginClassName and
	 * authMethodShortDesc for callers.
	 */
	private AuthenticationResult addResultMetaData(AuthenticationResult result) {
		result.addValueToContextData("authPluginClassName",
				authPluginClassContextValue().contextValue());
		result.addValueToContextData("authMethodShortDesc",
				"User lookup only.");
		result.initializeAuthenticationFactorInfoIfNotSet();
		result.setAuthenticationMethod(KnownAuthenticationMethods.USERNAME);
		return result;
	}

	private AuthenticationResult authenticateInternal(Credential credentials)
			throws AuthenticatorException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Authenticating with credentials of type " + credentials.getClass()
					.getName());
		}
		AuthenticationResult result;
		// Read once into a local so lookup, write-back and the error message in one call all use
		// the same instance, even if setUserPersister runs meanwhile.
		UserPersister localUserPersister = userPersister;
		// Any other credential type is rejected below with USER_REQUIRED rather than an exception.
		if (credentials instanceof UserCredential uc) {
			String username = uc.getUserName();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Retrieving persistent data for user \"" + username + '"');
			}
			try {
				PersistentUser persistentUser = localUserPersister.getPersistentUserByName(
						username);
				// Lock is checked before validity, so a user that is both locked and invalid is
				// reported as USER_LOCKED.
				if (persistentUser.isLocked()) {
					AuditLogger.log(LookupAndAcceptAuthenticator.class,
							LogTypes.USER_LOCKED_SAT,
							"User \"" + username + "\" is locked");
					result = AuthenticationFailed.USER_LOCKED.createResult();
				} else if (!persistentUser.getUserValidity().isValid()) {
					AuditLogger.log(LookupAndAcceptAuthenticator.class,
							LogTypes.USER_INVALID_SAT,
							"User \"" + username + "\" is invalid");
					result = AuthenticationFailed.USER_INVALID.createResult();
				} else {
					// Roles are only joined for the audit message; e.g. two roles formatting as
					// "a" and "b" give "a, b", and an empty set gives an empty list.
					StringBuilder sb = new StringBuilder();
					Set<Role> roles = persistentUser.getRoles();
					sb.append(String.join(", ",
							roles.stream().map(Role::formatRole).toList()));
					AuditLogger.log(LookupAndAcceptAuthenticator.class, LogTypes.LOGIN_SUCCESSFUL_SAT,
							"User \"" + username + "\" authenticated, roles: " + sb);
					// Success rests solely on the user existing, being unlocked and being valid.
					result = new AuthenticationSuccessful(AuthenteeImpl.authenteeFromPersistentUser(
							persistentUser));
				}
				if (!doNotUpdateUserStatistics) {
					if (result.authenticationSucceeded()) {
						// The current failed count must be copied before it is reset; e.g. 3
						// failures give failedLoginsBeforeLatestSuccessfulLogin 3 and failedLogins
						// 0.
						persistentUser.setFailedLoginsBeforeLatestSuccessfulLogin(
								persistentUser.getFailedLogins());
						persistentUser.resetFailedLogins();
						// The previous latest login is shifted down before being overwritten,
						// otherwise it would be lost.
						persistentUser.setSecondLatestSuccessfulLogin(
								persistentUser.getLatestSuccessfulLogin());
						// One timestamp is shared so latest and first login match exactly on a
						// first login.
						Date now = new Date();
						persistentUser.setLatestSuccessfulLogin(now);
						persistentUser.setTotalLogins(persistentUser.getTotalLogins() + 1);
						// Only set on the first successful login; later successes keep the
						// original date.
						if (persistentUser.getFirstLogin() == null) {
							persistentUser.setFirstLogin(now);
						}
					} else {
						persistentUser.increaseFailedLogins();
					}
					// Saved for both outcomes; a PersisterException here discards the computed
					// result and is rethrown below.
					localUserPersister.makeUserPersistent(persistentUser);
				}
			} catch (NotFoundException exception) {
				// No user object exists here, so no statistics are updated; the audit entry
				// carries no log type.
				AuditLogger.log(LookupAndAcceptAuthenticator.class,
						"User \"" + username + "\" not found");
				result = AuthenticationFailed.USER_NOT_FOUND.createResult();
			} catch (NotUniqueException exception) {
				AuditLogger.log(LookupAndAcceptAuthenticator.class,
						"User \"" + username + "\" not unique");
				result = AuthenticationFailed.USER_AMBIGUOUS.createResult();
			} catch (PersisterException exception) {
				// The message names the persister's class and keeps the original exception as
				// cause.
				throw new AuthenticatorException(
						"Exception in persister \"" + localUserPersister.getClass().getName()
								+ "\": " + exception.getMessage(), exception);
			}
		} else {
			AuditLogger.log(LookupAndAcceptAuthenticator.class, "Unsupported credential type \"" +
					credentials.getClass().getName() + '"');
			result = AuthenticationFailed.USER_REQUIRED.createResult();
		}
		return result;
	}

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.LOOKUP_AND_ACCEPT_AUTHENTICATOR;
	}

	/**
	 * Lets the persister be set after no-argument construction.
	 */
	public void setUserPersister(UserPersister userPersisterArg) {
		this.userPersister = userPersisterArg;
	}

	/**
	 * Lets statistics updating be switched after construction.
	 */
	public void setDoNotUpdateUserStatistics(boolean doNotUpdateUserStatistics) {
		this.doNotUpdateUserStatistics = doNotUpdateUserStatistics;
	}
}
