/*
 * Lets a user choose among several configured authenticators and then hands the login over to the
 * chosen one. Each call to the public authenticate methods goes through authenticateInternal,
 * which reads the state kept in a SelectionAuthenticatorSession and picks one of three phases. The
 * first phase builds the options from a UserCredential and either auto-selects a single option or
 * returns a choice result. The second phase accepts a SelectionCredential naming the choice, and
 * the third forwards every later credential to the chosen authenticator's own session. A static
 * validator checks that every configured authenticator supports stealth mode, so simulated logins
 * can be delegated to it.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.AlwaysSelectableAuthenticator;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.CredentialCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.SecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.StealthSecondAuthenticationStep;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.SelectionCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginMapPropertyValueReader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Plugin(description = "Authenticator that allows dynamic selection of another authenticator based on the credentials "
		+ "available to the user. All configured authenticators for which the user has a suitable credential are presented "
		+ "to the user. The user can then manually select one of the authenticators. If there is only one authenticator "
		+ "available it is automatically selected without user interaction. Actual authentication is only performed with "
		+ "the selected authenticator.")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SelectionAuthenticator implements Authenticator, StealthSecondAuthenticationStep {

	/**
	 * Keys are the option identifiers shown to and returned by the user. An entry becomes an
	 * option only when its hasSuitableCredential answers true for the username. When picking the
	 * authenticator, this map is searched before alwaysSelectableAuthenticators, so a key present
	 * in both resolves to the entry here.
	 */
	@PluginMapProperty(description = """
        <p>A map of selectable authenticators. An authenticator is only presented to the user as an option if \
        the user actually has suitable credentials. E.g., if an SMS Authenticator is configured here but the \
        user does not have a phone number registered, they will not be able to select SMS authentication.</p>\
        <p>On the choice page, a translated string is displayed for each option (or the key itself if no translation \
        is available). \
        Translation strings use the prefix "userchoicepage.option." followed by the key in lowercase as the resource \
        name. E.g. for "MTAN" the resource name is <code>userchoicepage.option.mtan</code>.\
        </p>""", optional = false, minElements = 1)
	private Map<String, CredentialCheckAuthenticator> selectableAuthenticators;
	/**
	 * Must match the field name above, because the stealth validator reads the configured map by
	 * this name.
	 */
	private static final String SELECTABLE_AUTHENTICATORS_FIELD_NAME = "selectableAuthenticators";

	/**
	 * Every key here is added to the options after the selectable ones, without any credential
	 * check, in both real and simulated option lists.
	 */
	@PluginMapProperty(description = """
        <p>Authenticators that are always selectable, i.e. they are always among the options presented to \
        the user. These authenticators cannot determine whether a user has a suitable credential or not. \
        Therefore, they must be able to handle users that have no such credential.</p>\
        <p>See the description of "Selectable Authenticators" on how the options are displayed on the choice page.</p>\
        """, optional = true, minElements = 1)
	private Map<String, AlwaysSelectableAuthenticator> alwaysSelectableAuthenticators;
	/**
	 * Must match the field name above for the same reason as SELECTABLE_AUTHENTICATORS_FIELD_NAME.
	 */
	private static final String ALWAYS_SELECTABLE_AUTHENTICATORS_FIELD_NAME = "alwaysSelectableAuthenticators";

	/**
	 * Checked only when exactly one option results. When true, the choice page is skipped and the
	 * login goes straight on to that authenticator.
	 */
	@BooleanProperty(description = "If the user has only one possible selection and this flag is enabled, " +
			"the selection is automatically chosen for the user. " +
			"If the flag is disabled and the user has only one selection, a selection with one possibility is displayed.",
		optional = true, defaultValue = "true")
	private boolean autoSelectIfOneOption;

	/**
	 * Optional. Remembering the last choice happens only when this and
	 * contextDataColumnLastSelectedAuthMethod are both set.
	 */
	@PluginProperty(
		description = "The user persister used to load and store user information regarding a user's last selected authentication method.",
		optional = true)
	private UserPersister userPersister;

	/**
	 * Holds the column name, not the value. A blank name disables both reading and writing of the
	 * last selected method.
	 */
	@StringProperty(description = """
    The context data column used to persist and retrieve the user's last selected authentication method. \
    <ul><li>The last selected authentication method is persisted in this context data column in the database \
    as soon as a user continues the login process from the choice page. \
    <li>If the last selected authentication method can be retrieved from the database upon displaying the choice page, \
    and this method is a selectable choice, it is pre-selected for the user. \
    <li>If a choice is pre-selected, the button on the choice page to continue the login process automatically receives \
    the focus. \
    <li>Persistance and pre-selection of the last selected authentication method are performed only \
    if both the user persister and this context data column are configured. \
    <li>The last selected authentication method in the database is represented by the corresponding selectable authenticator <em>key</em>.\
    </ul>""", optional = true, exampleValues = "last_selected_auth_method")
	private String contextDataColumnLastSelectedAuthMethod;

	private static final ELogger LOG = ELoggerFactory.getLogger(SelectionAuthenticator.class);

	/**
	 * A fresh session per login attempt. All phase state lives there, not in this shared plugin
	 * instance.
	 */
	@Override
	public SelectionAuthenticatorSession getAuthenticationSession() throws AuthenticatorException {
		return new SelectionAuthenticatorSession();
	}

	/**
	 * Plain authentication path. No user data is known and the selected authenticator is later
	 * called through Authenticator.authenticate.
	 */
	@Override
	public AuthenticationResult authenticate(AuthenticationSession session, Credential credential) throws AuthenticatorException {
		return authenticateInternal(session, credential, Optional.empty(), false, false);
	}

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.SELECTION_AUTHENTICATOR;
	}

	/**
	 * Second-step path. The user data is passed along so the selected authenticator can use it,
	 * and the remembered choice can be written into it.
	 */
	@Override
	public AuthenticationResult getNextResult(AuthenticationSession session, Credential credential,
		Optional<PersistentUser> userData) throws AuthenticatorException {
		return authenticateInternal(session, credential, userData, true, false);
	}

	/**
	 * Simulated second-step path. The result is cast to AuthenticationFailed because this
	 * interface method declares that return type.
	 */
	@Override
	public AuthenticationFailed getNextResultFromSimulation(AuthenticationSession session, Credential credential,
		Optional<PersistentUser> userData) throws AuthenticatorException {
		return (AuthenticationFailed) authenticateInternal(session, credential, userData, true, true);
	}

	/**
	 * Package-private setters let tests inject configuration without the plugin framework.
	 */
	@VisibleForTesting
	void setSelectableAuthenticators(Map<String, CredentialCheckAuthenticator> selectableAuthenticators) {
		this.selectableAuthenticators = selectableAuthenticators;
	}

	@VisibleForTesting
	void setAlwaysSelectableAuthenticators(Map<String, AlwaysSelectableAuthenticator> alwaysSelectableAuthenticators) {
		this.alwaysSelectableAuthenticators = alwaysSelectableAuthenticators;
	}

	@VisibleForTesting
	void setAutoSelectIfOneOption(boolean autoSelectIfOneOption) {
		this.autoSelectIfOneOption = autoSelectIfOneOption;
	}

	@VisibleForTesting
	void setUserPersister(UserPersister userPersister) {
		this.userPersister = userPersister;
	}

	@VisibleForTesting
	void setContextDataColumnLastSelectedAuthMethod(String contextDataColumnLastSelectedAuthMethod) {
		this.contextDataColumnLastSelectedAuthMethod = contextDataColumnLastSelectedAuthMethod;
	}

	/**
	 * Dispatches on session state. With options not yet sent, the options are built. With options
	 * sent and no selection, the incoming credential is read as the user's choice. Once a
	 * selection exists, everything is forwarded. Example: a first call with a UserCredential
	 * returns USER_CHOICE_REQUIRED, the second call with a SelectionCredential for "MTAN" starts
	 * MTAN, and a third call goes straight to MTAN.
	 */
	private AuthenticationResult authenticateInternal(AuthenticationSession session, Credential credential,
			Optional<PersistentUser> userData, boolean secondStepMode, boolean simulated)
			throws AuthenticatorException {
		Objects.requireNonNull(session);
		Objects.requireNonNull(credential);
		// Adapts the generic session handed in by the caller to the session type created by
		// getAuthenticationSession.
		SelectionAuthenticatorSession saSession = Adapter.adapt(session).to(SelectionAuthenticatorSession.class);
		if (!saSession.isOptionsSent()) {
			return sendOptions(saSession, credential, userData, secondStepMode, simulated);
		}
		if (saSession.isOptionsSent() && saSession.getSelection() == null) {
			return handleUserSelection(saSession, credential, userData, secondStepMode, simulated);
		}
		return forwardCredentialToSelectedAuthenticator(saSession, credential, userData, secondStepMode, simulated);
	}

	/**
	 * Phase one. Needs a UserCredential because the username drives the credential checks. Any
	 * other credential yields USER_REQUIRED without setting optionsSent, so the next call again
	 * starts at this phase.
	 */
	private AuthenticationResult sendOptions(
		SelectionAuthenticatorSession saSession, Credential credentials,
		Optional<PersistentUser> userData, boolean secondStepMode,
		boolean simulated) throws AuthenticatorException {
		// The credential is kept in the session because handleSelection later forwards it, not the
		// selection credential, to the chosen authenticator.
		if (credentials instanceof UserCredential userCred) {
			saSession.setUserCredentials(userCred);
			String username = userCred.getUserName();

			List<AuthenticationFailed.ChoiceToken> options;
			// A simulated login without user data has no real user, so fabricated options are
			// used. A simulated login with user data builds the real options.
			if (simulated && userData.isEmpty()) {
				options = simulateUserOptions(username);
			} else {
				options = compileUserOptions(username);
			}
			LOG.debug("Selectable authentication options for user \"" + username + "\": " + optionsToString(options));

			// No usable option at all, for example no credential for any selectable authenticator
			// and no always-selectable entry, ends with CREDENTIAL_NOT_ASSIGNED.
			if (options.isEmpty()) {
				return addAuthResultMetaData(AuthenticationFailed.CREDENTIAL_NOT_ASSIGNED.createResult());
			} else if (options.size() == 1 && autoSelectIfOneOption) {
				// Marked as sent before handing over. handleSelection then sets the selection, so
				// later calls skip to the forwarding phase and usersTokens is never needed.
				saSession.setOptionsSent(true);
				LOG.debug("Since only one option available and auto-select configured, skip user selection");
				return handleSelection(saSession, options.getFirst().getId(), userData, secondStepMode, simulated);
			}
			// The options travel to the choice page as context data under
			// "authOptionsForUserChoice". They are also stored in the session so
			// handleUserSelection can reject any choice that was not offered.
			AuthenticationResult res = addAuthResultMetaData(AuthenticationFailed.USER_CHOICE_REQUIRED.createResult());
			res.addValueToContextData("authOptionsForUserChoice", options);
			saSession.setOptionsSent(true);
			saSession.setUsersTokens(options);
			return res;
		} else {
			// A missing user gets USER_REQUIRED with the method marked UNSPECIFIED, since no
			// authenticator has been chosen yet.
			AuthenticationResult result = AuthenticationFailed.USER_REQUIRED.createResult();
			result.setAuthenticationMethod(KnownAuthenticationMethods.UNSPECIFIED);
			return addAuthResultMetaData(result);
		}
	}

	/**
	 * Builds a debug string from each token's description, marking the pre-selected one. Example:
	 * descriptions A and B, with A pre-selected, give "A->preSelected, B".
	 */
	private String optionsToString(List<AuthenticationFailed.ChoiceToken> options) {
		String[] opts = new String[options.size()];
		for (int i = 0; i < options.size(); i++) {
			opts[i] = options.get(i).getDesc() + (options.get(i).isPreSelected() ? "->preSelected" : "");
		}
		return String.join(", ", opts);
	}

	/**
	 * Iterates the selectable map in its own order and keeps only entries the user has a
	 * credential for, then appends all always-selectable keys. At most one lookup of the last
	 * choice is made per call.
	 */
	private List<AuthenticationFailed.ChoiceToken> compileUserOptions(String username) {

		Optional<String> lastSelectedAuthMethod = retrieveLastSelectedAuthMethod(username);
		List<AuthenticationFailed.ChoiceToken> options = new ArrayList<>();
		for (Map.Entry<String, CredentialCheckAuthenticator> entry : selectableAuthenticators.entrySet()) {
			CredentialCheckAuthenticator authenticator = entry.getValue();
			if (authenticator.hasSuitableCredential(username)) {
				// Pre-selects only an exact, case-sensitive key match. Example: a stored "MTAN"
				// marks the MTAN option, while a stored "mtan" marks nothing.
				boolean isPreSelected = lastSelectedAuthMethod.filter(s -> entry.getKey().equals(s)).isPresent();
				options.add(new AuthenticationFailed.BaseChoiceToken(entry.getKey(), isPreSelected));
			}
		}
		addAlwaysSelectableOptions(options, lastSelectedAuthMethod);
		return options;
	}

	/**
	 * Always-selectable keys are appended unconditionally. They are pre-selected under the same
	 * exact-match rule as the selectable ones.
	 */
	private void addAlwaysSelectableOptions(List<AuthenticationFailed.ChoiceToken> options,
			Optional<String> lastSelectedAuthMethod) {
		for (String key : alwaysSelectableAuthenticators.keySet()) {
			boolean isPreSelected = lastSelectedAuthMethod.map(key::equals).orElse(false);
			options.add(new AuthenticationFailed.BaseChoiceToken(key, isPreSelected));
		}
	}

	/**
	 * Returns empty when remembering is not configured, when the user cannot be loaded, or when
	 * the stored value is blank. In each of these cases the options are still shown, just without
	 * any pre-selection.
	 */
	private Optional<String> retrieveLastSelectedAuthMethod(String username) {
		if ((userPersister == null) || StringUtils.isBlank(contextDataColumnLastSelectedAuthMethod)) {
			return Optional.empty();
		}
		PersistentUser persistentUser;
		try {
			// A load failure is logged rather than thrown, so a database problem only loses the
			// pre-selection and does not fail the login.
			persistentUser = userPersister.getPersistentUserByName(username);
		} catch (PersisterException e) {
			LOG.error(LogTypes.DATABASE_ACCESS, "Cannot determine last selected authentication method for user '" + username +
					"' because there was an error when loading the user: " + e.getMessage(), e);
			return Optional.empty();
		}

		// The context data value is cast to String, because a key is what
		// persistUserChoiceAsLastSelectedAuthMethod stores.
		String lastSelectedAuthMethod = (String) persistentUser.getContextDataValue(contextDataColumnLastSelectedAuthMethod);
		if (StringUtils.isBlank(lastSelectedAuthMethod)) {
			return Optional.empty();
		}

		LOG.debug("The last selected authentication method for user '" + username + "' is '" + lastSelectedAuthMethod + "'.");
		return Optional.of(lastSelectedAuthMethod);
	}

	/**
	 * Fabricates options for a simulated, non-existing user: one or two selectable keys picked by
	 * an index derived from the username, followed by every always-selectable key. None of them is
	 * pre-selected.
	 */
	private List<AuthenticationFailed.ChoiceToken> simulateUserOptions(String username) {
		List<AuthenticationFailed.ChoiceToken> options = new ArrayList<>();
		List<String> selectableKeys = getSelectableKeysInOrder();
		// Picks one key and removes it from selectableKeys, so the optional second pick cannot
		// repeat it.
		options.add(selectNextRandomChoice(selectableKeys, username));
		// Depending on the user name, a second choice is added as well.
		if (!selectableKeys.isEmpty() && StealthAuthenticatorBase.getPseudoRandomIndex(username, 2) == 0) {
			options.add(selectNextRandomChoice(selectableKeys, username));
		}
		LOG.debug("Selected a random choice of tokens for non-existing user \"" + username + "\"");

		addAlwaysSelectableOptions(options, Optional.empty());

		return options;
	}

	/**
	 * Sorting makes the list order independent of the map's iteration order before a
	 * username-derived index is applied to it.
	 */
	private List<String> getSelectableKeysInOrder() {
		List<String> keys = Lists.newArrayList(selectableAuthenticators.keySet());
		Collections.sort(keys);
		return keys;
	}

	/**
	 * Mutates availableKeys by removing the chosen key. Example: keys [A, B, C] with index 1
	 * return B and leave [A, C].
	 */
	private AuthenticationFailed.BaseChoiceToken selectNextRandomChoice(List<String> availableKeys, String username) {
		String selectedKey = availableKeys.get(StealthAuthenticatorBase.getPseudoRandomIndex(username, availableKeys.size()));
		availableKeys.remove(selectedKey);
		return new AuthenticationFailed.BaseChoiceToken(selectedKey);
	}

	/**
	 * Phase two. Accepts only a choice identifier that is both a configured key and one of the
	 * tokens offered to this user. A null, unknown or unoffered identifier throws instead of
	 * returning a failure result.
	 */
	private AuthenticationResult handleUserSelection(SelectionAuthenticatorSession saSession, Credential credential,
			Optional<PersistentUser> userData, boolean secondStepMode, boolean simulated)
			throws AuthenticatorException {
		SelectionCredential saCredential = Adapter.adapt(credential).to(SelectionCredential.class);
		String choiceIdentifier = saCredential.getChoiceIdentifier();
		if (choiceIdentifier != null && (selectableAuthenticators.containsKey(choiceIdentifier) ||
				alwaysSelectableAuthenticators.containsKey(choiceIdentifier))) {
			// Blocks a configured key the user was not offered, for example an SMS option for a
			// user without a phone number.
			if (!hasUserToken(saSession, choiceIdentifier)) {
				throw new AuthenticatorException("User does not have token: " + choiceIdentifier);
			}
			return handleSelection(saSession, choiceIdentifier, userData, secondStepMode, simulated);
		} else {
			throw new AuthenticatorException("Illegal selection: " + choiceIdentifier);
		}
	}

	/**
	 * Case-sensitive match against the offered tokens. A session with no stored tokens matches
	 * nothing.
	 */
	private boolean hasUserToken(SelectionAuthenticatorSession saSession, String choiceIdentifier) {
		if (saSession.usersTokens == null) {
			return false;
		}
		for (AuthenticationFailed.ChoiceToken token : saSession.usersTokens) {
			if (Strings.CS.equals(token.getId(), choiceIdentifier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the choice, creates a fresh session for the chosen authenticator and stores both in
	 * this session so later calls can forward to them. It then immediately forwards the stored
	 * UserCredential, so the chosen authenticator starts at its own first step.
	 */
	private AuthenticationResult handleSelection(SelectionAuthenticatorSession saSession,
			String choiceIdentifier, Optional<PersistentUser> userData, boolean secondStepMode, boolean simulated)
			throws AuthenticatorException {
		saSession.setSelection(choiceIdentifier);

		// Keys reach this point only from the offered options, so one of the two maps contains
		// them.
		SecondAuthenticationStep selAuthenticator = selectableAuthenticators.get(saSession.getSelection());
		if (selAuthenticator == null) {
			selAuthenticator = alwaysSelectableAuthenticators.get(saSession.getSelection());
		}
		AuthenticationSession selSession = selAuthenticator.getAuthenticationSession();

		saSession.setSelectedAuthenticator(selAuthenticator);
		saSession.setSelectedAuthenticatorSession(selSession);

		UserTrailLogger.log(saSession.getUserCredentials().getUserName(),
			"Authentication method " + saSession.getSelection() + " was selected.");

		// Simulated logins have no real user to update, so the choice is written only for real
		// ones.
		if (!simulated) {
			persistUserChoiceAsLastSelectedAuthMethod(saSession.getSelection(), saSession.getUserCredentials().getUserName(), userData);
		}

		return forwardCredentialToSelectedAuthenticator(saSession, saSession.getUserCredentials(), userData, secondStepMode,
			simulated);
	}

	/**
	 * Reloads the user by name, writes the key into the configured column and persists it. The
	 * same value is also set on the in-flight user data so later steps of this login see it.
	 * Persister failures are logged and swallowed, so the login continues.
	 */
	private void persistUserChoiceAsLastSelectedAuthMethod(String authMethod, String username,
			Optional<PersistentUser> userData) {
		if ((userPersister == null) || StringUtils.isBlank(contextDataColumnLastSelectedAuthMethod)) {
			return;
		}
		try {
			PersistentUser persistentUser = userPersister.getPersistentUserByName(username);
			persistentUser.putContextDataValue(contextDataColumnLastSelectedAuthMethod, authMethod);
			userPersister.makeUserPersistent(persistentUser);
			if (userData.isPresent()) {
				userData.get().putContextDataValue(contextDataColumnLastSelectedAuthMethod, authMethod);
			}

			LOG.debug("Persisted last selected authentication method '" + authMethod + "' for user '" + username + "'.");

		} catch (PersisterException e) {
			LOG.error(LogTypes.DATABASE_ACCESS, "Cannot persist last selected authentication method for user '" + username +
					"' because there was an error when retrieving or persisting this user: " + e.getMessage(), e);
		}
	}

	/**
	 * Chooses the call by mode: simulation goes to getNextResultFromSimulation, second-step mode
	 * to getNextResult, and otherwise to Authenticator.authenticate on the same stored nested
	 * session.
	 */
	private AuthenticationResult forwardCredentialToSelectedAuthenticator(
			SelectionAuthenticatorSession saSession, Credential credential,
			Optional<PersistentUser> userData, boolean secondStepMode, boolean simulated)
			throws AuthenticatorException {
		SecondAuthenticationStep selAuthenticator = saSession.getSelectedAuthenticator();
		AuthenticationSession selSession = saSession.getSelectedAuthenticatorSession();

		if (simulated) {
			// The cast relies on supportsStealthMode having required every configured
			// authenticator to implement StealthSecondAuthenticationStep.
			StealthSecondAuthenticationStep stealthAuth = (StealthSecondAuthenticationStep) selAuthenticator;
			return stealthAuth.getNextResultFromSimulation(selSession, credential, userData);
		}
		if (secondStepMode) {
			return selAuthenticator.getNextResult(selSession, credential, userData);
		} else {
			return ((Authenticator) selAuthenticator).authenticate(selSession, credential);
		}
	}

	/**
	 * Tags each result created here with this plugin's context value and initializes the
	 * authentication factor info if absent. A null result is passed through untouched.
	 */
	private AuthenticationResult addAuthResultMetaData(AuthenticationResult res) {
		if (res != null) {
			res.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
			res.initializeAuthenticationFactorInfoIfNotSet();
		}
		return res;
	}

	/**
	 * Stealth-mode validator: runs the per-map check for both the selectable and the
	 * always-selectable authenticators, failing on the first one that does not qualify.
	 */
	@StealthAuthenticatorBase.StealthSupportValidator
	public static void supportsStealthMode(PluginConfiguration config, ConfigurationEnvironment env,
		ConfigurationContext context) throws ConfigurationException {

		supportsStealthMode(config, env, context, SELECTABLE_AUTHENTICATORS_FIELD_NAME);
		supportsStealthMode(config, env, context, ALWAYS_SELECTABLE_AUTHENTICATORS_FIELD_NAME);
	}

	/**
	 * Resolves the effective configuration of the named map property. Each entry must implement
	 * StealthSecondAuthenticationStep, and its own nested plugins must also support stealth mode.
	 * Otherwise a constraint violation names the offending class.
	 */
	private static void supportsStealthMode(PluginConfiguration config, ConfigurationEnvironment env,
		ConfigurationContext context, String fieldName) throws ConfigurationException {
		Map<String, PluginConfiguration> authMap =
				PluginMapPropertyValueReader.effectivePluginMapPropertyValue(config, fieldName, env, context);

		for (PluginConfiguration authenticator : authMap.values()) {
			Class<?> pluginClass = getClass(authenticator, env, context);
			if (!StealthSecondAuthenticationStep.class.isAssignableFrom(pluginClass)) {
				throw new PropertyConstraintViolationException(fieldName, config, env, context,
						pluginClass.getSimpleName() + " does not support Stealth Mode");
			}
			// the nested authenticator must support stealth mode as well:
			StealthAuthenticatorBase.assureStealthSupportInPlugin(authenticator, env, context);
		}
	}

	/**
	 * Wraps an InitializeException from resolving the plugin class into a ConfigurationException,
	 * so validation reports it as a configuration error.
	 */
	private static Class<?> getClass(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context)
		throws ConfigurationException {
		try {
			return pc.getPluginClass();
		} catch (InitializeException e) {
			throw new ConfigurationException(pc, env, context, "failed to determine plugin class", e);
		}
	}

	/**
	 * Per-login state shared by all phases. optionsSent and selection decide the phase in
	 * authenticateInternal. The selected authenticator, its session and the user credential are
	 * set in phase one or two and reused on every forwarded call.
	 */
	public static class SelectionAuthenticatorSession implements AuthenticationSession {

		private boolean optionsSent;
		private UserCredential userCredentials;
		private String selection;
		private SecondAuthenticationStep selectedAuthenticator;
		private AuthenticationSession selectedAuthenticatorSession;
		/**
		 * Set only when the choice page is shown. handleUserSelection checks the returned choice
		 * against these tokens.
		 */
		private List<AuthenticationFailed.ChoiceToken> usersTokens;

		public boolean isOptionsSent() {
			return optionsSent;
		}

		public void setOptionsSent(boolean optionsSent) {
			this.optionsSent = optionsSent;
		}

		public UserCredential getUserCredentials() {
			return userCredentials;
		}

		public void setUserCredentials(UserCredential userCredentials) {
			this.userCredentials = userCredentials;
		}

		public String getSelection() {
			return selection;
		}

		public void setSelection(String selection) {
			this.selection = selection;
		}

		public SecondAuthenticationStep getSelectedAuthenticator() {
			return selectedAuthenticator;
		}

		public void setSelectedAuthenticator(SecondAuthenticationStep selectedAuthenticator) {
			this.selectedAuthenticator = selectedAuthenticator;
		}

		public AuthenticationSession getSelectedAuthenticatorSession() {
			return selectedAuthenticatorSession;
		}

		public void setSelectedAuthenticatorSession(
				AuthenticationSession selectedAuthenticatorSession) {
			this.selectedAuthenticatorSession = selectedAuthenticatorSession;
		}

		public List<AuthenticationFailed.ChoiceToken> getUsersTokens() {
			return usersTokens;
		}

		public void setUsersTokens(List<AuthenticationFailed.ChoiceToken> usersTokens) {
			this.usersTokens = usersTokens;
		}
	}

}
