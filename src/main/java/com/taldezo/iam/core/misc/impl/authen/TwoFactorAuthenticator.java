/*
 * Runs a login as one or two steps over a shared TwoFactorAuthenticatorSession. authenticate
 * checks the credential and the persisted user, calls the subclass's first step, and then either
 * finishes a single-factor login or starts the second factor; later calls on a switched session go
 * straight to the second authenticator. Passing results are merged, re-checked against a freshly
 * loaded user (lock, validity, enforced password change) and given the user's roles and context
 * data, and the successful login is persisted. Failed results go through a failed-login counter
 * that can lock the user once the configured maximum is passed. User lookups and writes happen
 * only when getUserPersister returns non-null.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPasswordChangeEnforced;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.persistency.PersistentUserValidator;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.util.ReportingFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for authenticators that run a first authentication step and, if the user has one, a second factor.
 * Failed logins are counted and users are locked if a user persister is configured.
 */
public abstract class TwoFactorAuthenticator implements Authenticator {

   protected static final String ADVANCED_SETTINGS = "Advanced Settings";

   private static final ELogger LOG = ELoggerFactory.getLogger(TwoFactorAuthenticator.class);

   /**
    * number of failed logins before the user is locked
    */
   @IntegerProperty(
         description = "The number of failed logins before a user is locked. " +
               "Set to zero (0) to disable this feature. " +
               "This feature only works if a user persister is configured.",
         displayName = MAX_FAILED_LOGINS_DISPLAY_NAME,
         optional = true,
         defaultValue = 5,
         exampleValues = {0, 3, 5},
         minValue = 0)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private int maxFailedLogins;
   /**
    * Spells out the name of the maxFailedLogins field as text; the string and the field name have
    * to stay identical for the string to refer to it.
    */
   protected static final String MAX_FAILED_LOGINS_FIELD = "maxFailedLogins";
   /**
    * Being a compile-time constant lets this display name be used inside the property annotation
    * on maxFailedLogins.
    */
   public static final String MAX_FAILED_LOGINS_DISPLAY_NAME = "Max Failed Logins";

   /**
    * Not read by the login flow in this class; it is only exposed through
    * isDisplayLastLoginTimestamp.
    */
   @BooleanProperty(defaultValue = "false",
         optional = true,
         description = "If enabled, displays the timestamp of the last login attempt " +
               "and the information, whether it was successful or not. " +
               "The information is displayed on the page of the second authentication step (if available).")
   @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
   private boolean displayLastLoginTimestamp;
   public static final String DISPLAY_LAST_LOGIN_TIMESTAMP_FIELD = "displayLastLoginTimestamp";

   /**
    * Indicates whether the username in the authentication result is replaced by the username of the persisted user
    * (default) or left as returned by the credential (legacy behavior).
    */
   @BooleanProperty(defaultValue = "true",
         optional = true,
         description = "If enabled, the username from the credential is always replaced " +
               "with the username of the persisted user. Only disable to support legacy use-cases.")
   @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
   private boolean useUsernameFromUserPersister;

   /**
    * Passed to PersistentUserValidator.isInvalid before the first step and again when a passing
    * result is checked; both checks run only when a persisted user was loaded.
    */
   @PluginListProperty(description =
         "To validate users beyond the usual tests for being locked or invalid, " +
               "additional plugins can be added, which e.g. check context data fields. " +
               "This is only functional if a User Persister is configured.",
         optional = true)
   @GroupProperty(groupIdentifier = ADVANCED_SETTINGS)
   private List<UserValidator> additionalUserValidators;

   /*
    * These two values are supplied by subclasses.
    */
   protected abstract AuthPluginContextValue firstAuthPluginContextValue();

   /**
    * Supplies the authPluginClassName tag for second-step results that carry no value of their
    * own; see actualAuthenticatorPluginContextValue.
    */
   protected abstract AuthPluginContextValue secondAuthPluginContextValue(TwoFactorAuthenticatorSession session);

   /**
    * First authentication step; it receives the inner first session and the user loaded before the
    * step, which is empty when no persister is configured. Its result decides whether a failure is
    * counted, a single-factor login ends, or the second factor starts.
    */
   protected abstract AuthenticationResult getResultFromFirst(AuthenticationSession firstSession,
         UserCredential credential,
         Optional<PersistentUser> user) throws AuthenticatorException;

   /**
    * Asked only after a first step that succeeded or requires a password change; the user argument
    * is null when no persister is configured or loadUser returned empty.
    */
   protected abstract boolean hasSecondFactor(String username, PersistentUser user) throws AuthenticatorException;

   /**
    * Starts the second factor inside the same authenticate call as the first step; its result is
    * merged with firstResult on success or counted as a failure otherwise. Later calls only reach
    * getResultFromSecondAuthenticator if the session was switched with
    * switchToSecondAuthenticator.
    */
   protected abstract AuthenticationResult getResultFromStartingSecondFactor(
         String username,
         PersistentUser user,
         TwoFactorAuthenticatorSession session,
         AuthenticationResult firstResult) throws AuthenticatorException;

   /**
    * Handles every call made after the session was switched; the first result stored in the
    * session is combined with what this returns.
    */
   protected abstract AuthenticationResult getResultFromSecondAuthenticator(
         TwoFactorAuthenticatorSession session,
         Credential credential) throws AuthenticatorException;

   /**
    * Lets subclasses decide whether a counted failure increments the user's counter; the latest
    * login attempt time is set and the user persisted whatever this returns.
    */
   protected abstract boolean isUpdateFailedLogins(
         TwoFactorAuthenticatorSession session,
         AuthenticationResult finalAuthResult,
         PersistentUser userData) throws AuthenticatorException;

   /**
    * Authenticates with the first step or, if the session already switched, with the second authenticator.
    *
    * @param authenticationSession    the current session; must be a {@link TwoFactorAuthenticatorSession}
    * @param credential               the given credential. can be null, for example for the login
    *                                 with client certificate.
    * @throws AuthenticatorException if multi-step authentication fails
    */
   @Override
   public AuthenticationResult authenticate(AuthenticationSession authenticationSession,
         Credential credential) throws AuthenticatorException {

      // Throws for a null session or one of another type, so every later step can use the
      // session's stored credential and first result.
      TwoFactorAuthenticatorSession session = castSession(authenticationSession);

      // Once switchToSecondAuthenticator has stored a second session, each call skips the first
      // step and the user checks below and goes to the second authenticator.
      if (session.amUsingSecondAuthenticator()) {
         return authenticateWithSecondAuthenticator(session, credential);
      }

      // The first step needs a username, so any other credential type or null, for example on a
      // client certificate login, fails with USER_REQUIRED without touching the persister.
      if (!(credential instanceof UserCredential userCredential)) {
         LOG.debug("Starting authentication with first authenticator failed because " +
               "no UserCredential was available. " +
               "(But only " + (credential == null ? "null" : credential.getClass().getSimpleName() + ")"));
         AuthenticationResult result = AuthenticationFailed.USER_REQUIRED.createResult();
         result.setAuthenticationMethod(KnownAuthenticationMethods.UNSPECIFIED);
         return result;
      }
      // Stored before any lookup so that getUsername works for the failure counting and reloads
      // later in this call and in later second-step calls.
      session.setFirstCredential(userCredential);
      String username = userCredential.getUserName();

      // Stays null when no persister is configured; getResultFromFirst then receives an empty
      // Optional and no lock or validity check runs here.
      PersistentUser user = null;
      if (getUserPersister() != null) {
         try {
            user = getUserPersister().getPersistentUserByName(username);
            LOG.debug("User " + username + " loaded from persister.");
         } catch (NotUniqueException e) {
            // Ambiguous and unknown users fail without any counting, as no single user object
            // exists to count against; other persister errors abort the login with an exception.
            return withAuthPluginClassNameFromFirstAuthPlugin(AuthenticationFailed.USER_AMBIGUOUS);
         } catch (NotFoundException e) {
            return withAuthPluginClassNameFromFirstAuthPlugin(AuthenticationFailed.USER_NOT_FOUND);
         } catch (PersisterException e) {
            throw new AuthenticatorException(
                  "Error loading user \"" + username + "\" during multi-step authentication", e);
         }
         // A locked user is rejected before the first step runs; the failure still passes through
         // the counter, which increments only if the USER_LOCKED type and isUpdateFailedLogins
         // allow it, and the user's data is attached to the result.
         if (user.isLocked()) {
            AuthenticationFailed result = withAuthPluginClassNameFromFirstAuthPlugin(AuthenticationFailed.USER_LOCKED);
            return updateAuthenticationResultWithDataFromUser(result,
                  increaseFailedLoginsBasedOnAuthenticationResult(session, result, Optional.of(user)));
         }
         // Users failing the built-in checks or any additional validator are handled the same way,
         // with USER_INVALID.
         if (PersistentUserValidator.isInvalid(user, additionalUserValidators)) {
            AuthenticationFailed result =
                  withAuthPluginClassNameFromFirstAuthPlugin(AuthenticationFailed.USER_INVALID);
            return updateAuthenticationResultWithDataFromUser(result,
                  increaseFailedLoginsBasedOnAuthenticationResult(session, result, Optional.of(user)));
         }
      }

      AuthenticationResult res = getResultFromFirst(session.getFirstSession(), userCredential, Optional.ofNullable(user));
      // The user is read again rather than reusing user, so the checks below see the persister's
      // state after the first step; loadUser returns empty for not-found, ambiguous or invalid
      // results and when no persister is set.
      Optional<PersistentUser> userAfterAuthStep = loadUser(res, username);

      // A password-change-required result counts as passing here and can still go on to the second
      // factor; any other failure is counted and returned with the user's data.
      if (!isSuccessfulOrPwdChg(res)) {
         return updateAuthenticationResultWithDataFromUser(res,
               increaseFailedLoginsBasedOnAuthenticationResult(session, res.asFailedAuthResult(), userAfterAuthStep));
      }
      // With a second factor its starting result is processed together with the first result;
      // without one the first result alone decides the outcome.
      if (hasSecondFactor(username, userAfterAuthStep.orElse(null))) {
         return processAuthenticationResultsFromStartingSecondFactor(session, res,
               getResultFromStartingSecondFactor(username, userAfterAuthStep.orElse(null), session, res));
      } else {
         return processAuthenticationResultOfSingleFactor(session, res);
      }
   }

   /**
    * Builds a failed result of the given type tagged with the first plugin's context value; used
    * for rejections made before the first step is called.
    */
   private AuthenticationFailed withAuthPluginClassNameFromFirstAuthPlugin(
         AuthenticationFailed.AuthenticationFailedType resultType) {
      AuthenticationFailed result = resultType.createResult();
      result.addValueToContextData("authPluginClassName", firstAuthPluginContextValue().contextValue());
      return result;
   }

   private TwoFactorAuthenticatorSession castSession(AuthenticationSession session) throws AuthenticatorException {
      if (session == null) {
         throw new AuthenticatorException("No authentication session found.");
      }
      if (!(session instanceof TwoFactorAuthenticatorSession)) {
         throw new AuthenticatorException("Authentication session has wrong type. Expected: \""
               + TwoFactorAuthenticatorSession.class.getName()
               + "\" but got \""
               + session.getClass().getName()
               + "\"");
      }
      return (TwoFactorAuthenticatorSession) session;
   }

   private AuthenticationResult authenticateWithSecondAuthenticator(
         TwoFactorAuthenticatorSession session, Credential credential) throws AuthenticatorException {
      // The plugin tag is set before any decision, so both the merged success and the counted
      // failure carry it.
      AuthenticationResult resultFromSecond = getResultFromSecondAuthenticator(session, credential);
      resultFromSecond.addValueToContextData("authPluginClassName",
            actualAuthenticatorPluginContextValue(resultFromSecond, session));
      // Stored by switchToSecondAuthenticator and not checked here; combineAuthenticationResults
      // throws if it is neither successful nor a password-change result.
      AuthenticationResult authResultFromFirst = session.getAuthenticationResultFromFirst();
      if (isSuccessfulOrPwdChg(resultFromSecond)) {
         AuthenticationResult result = combineAuthenticationResults(authResultFromFirst, resultFromSecond);
         result = checkUserStateAndUpdateUserOnSuccessfulLogin(session, result);
         return result;
      } else {
         // The failure is counted against the username from the first credential, which makes the
         // counter reload the user from the persister.
         AuthenticationResult finalResult =
               updateAuthenticationResultWithDataFromUser(resultFromSecond,
                     increaseFailedLoginsBasedOnAuthenticationResult(session,
                           resultFromSecond.asFailedAuthResult(),
                           session.getUsername()));
         // The failed result reports both steps' methods and factor info, as a merged success
         // does.
         finalResult.setAuthenticationMethod(new CombinedAuthenticationMethod(
               authResultFromFirst.getAuthenticationMethod(), resultFromSecond.getAuthenticationMethod()));
         return finalResult
               .withAuthenticationFactorInfo(ReportingFactor.factor(session.getAuthenticationResultFromFirst())
                     .plus(ReportingFactor.factor(resultFromSecond)));
      }
   }

   /**
    * A value the second authenticator already placed in its result wins; only an empty or missing
    * one falls back to the subclass value.
    */
   private String actualAuthenticatorPluginContextValue(
         AuthenticationResult resultFromSecond, TwoFactorAuthenticatorSession session) {
      String fromSecondResult = (String) resultFromSecond.getContextDataContainer().get("authPluginClassName");
      if (StringUtils.isNotEmpty(fromSecondResult)) {
         return fromSecondResult;
      }
      return secondAuthPluginContextValue(session).contextValue();
   }

   /**
    * Returns the credential stored by authenticate, or null before that; subclasses may override
    * it.
    */
   protected UserCredential getCredentialForFirstCallToSecondAuthenticator(
         TwoFactorAuthenticatorSession metaSession) {
      return metaSession.getFirstCredential();
   }

   private AuthenticationResult processAuthenticationResultsFromStartingSecondFactor(
         TwoFactorAuthenticatorSession metaSession, AuthenticationResult firstResult,
         AuthenticationResult secondResult) throws AuthenticatorException {
      secondResult.addValueToContextData("authPluginClassName",
            actualAuthenticatorPluginContextValue(secondResult, metaSession));
      // On success both results are merged and then re-checked against the reloaded user.
      if (isSuccessfulOrPwdChg(secondResult)) {
         AuthenticationResult combinedResult = combineAuthenticationResults(firstResult, secondResult);
         return checkUserStateAndUpdateUserOnSuccessfulLogin(metaSession, combinedResult);
      }
      secondResult.withAuthenticationFactorInfo(
            ReportingFactor.factor(firstResult).plus(ReportingFactor.factor(secondResult)));
      firstResult.clearAuthenticationFactorInfo();
      // The failure is counted against the username from the first credential, and the user's data
      // is attached to the second result.
      return updateAuthenticationResultWithDataFromUser(secondResult,
            increaseFailedLoginsBasedOnAuthenticationResult(metaSession,
                  secondResult.asFailedAuthResult(), metaSession.getUsername()));
   }

   /**
    * Reloads the user after the login steps, so a lock, invalidity or enforced password change
    * found now turns the result into USER_LOCKED, USER_INVALID or PASSWORD_CHANGE_REQUIRED; only
    * when it still passes is the successful login recorded and persisted.
    */
   private AuthenticationResult checkUserStateAndUpdateUserOnSuccessfulLogin(
         TwoFactorAuthenticatorSession session, AuthenticationResult result) throws AuthenticatorException {
      Optional<PersistentUser> user = loadUser(
            result, session.getUsername());
      AuthenticationResult finalResult = updateAuthenticationResultWithDataFromUser(result, user);
      if (isSuccessfulOrPwdChg(finalResult)) {
         updateUserDataOnSuccessfulLogin(user);
      }
      return finalResult;
   }

   private AuthenticationResult processAuthenticationResultOfSingleFactor(
         TwoFactorAuthenticatorSession metaSession,
         AuthenticationResult firstResult) throws AuthenticatorException {
      // Single-factor results get the first plugin's tag; success and password-change both go
      // through the final user check, anything else is counted.
      firstResult.addValueToContextData("authPluginClassName", firstAuthPluginContextValue().contextValue());
      if (isSuccessfulOrPwdChg(firstResult)) {
         return checkUserStateAndUpdateUserOnSuccessfulLogin(metaSession, firstResult);
      } else {
         return updateAuthenticationResultWithDataFromUser(firstResult,
               increaseFailedLoginsBasedOnAuthenticationResult(metaSession,
                     firstResult.asFailedAuthResult(), metaSession.getUsername()));
      }
   }

   /**
    * Merges two passing results: the username comes from the second authentee, roles are a sorted
    * union, authentee and result context data are copied first then second, and the method and
    * factor info cover both steps.
    */
   private AuthenticationResult combineAuthenticationResults(AuthenticationResult firstAuthResult,
         AuthenticationResult secondAuthResult) throws AuthenticatorException {
      // In the second-step path the stored first result is not checked by the caller, so this
      // guard is what rejects a failed one there.
      if (!isSuccessfulOrPwdChg(firstAuthResult) || !isSuccessfulOrPwdChg(secondAuthResult)) {
         throw new AuthenticatorException(
               "Auth Results are neither successful nor mandatory password change results.");
      }
      // A password-change result without an authentee cannot be merged, so it is returned alone,
      // the first result taking precedence over the second.
      Optional<AuthenticationFailedPasswordChangeEnforced> legacyResult =
            handleLegacyPasswordChangeRequiredResult(firstAuthResult, secondAuthResult);
      if (legacyResult.isPresent()) { // legacy support for particular password change required results
         return legacyResult.get();
      }
      Authentee authenteeFromFirst = getAuthenteeFromResult(firstAuthResult);
      Authentee authenteeFromSecond = getAuthenteeFromResult(secondAuthResult);

      String resultingUsername = authenteeFromSecond.getName(); // prefer the secondary username
      // The TreeSet sorts and drops duplicates, e.g. first roles [b, a] and second roles [a, c]
      // become [a, b, c].
      SortedSet<String> roles = new TreeSet<>();
      roles.addAll(Lists.newArrayList(authenteeFromFirst.getGrantedRoleNames()));
      roles.addAll(Lists.newArrayList(authenteeFromSecond.getGrantedRoleNames()));
      String[] resultingRoles = roles.toArray(new String[] {});
      AuthenteeImpl resultingAuthentee = new AuthenteeImpl(resultingUsername, resultingRoles);
      resultingAuthentee.getContextDataContainer().putAll(authenteeFromFirst.getContextDataContainer());
      // Putting the second authentee's data last means its values are the ones kept for keys both
      // share.
      resultingAuthentee.getContextDataContainer().putAll(authenteeFromSecond.getContextDataContainer());

      AuthenticationResult result;
      // The merged result is successful only when both are; if either asks for a password change,
      // the merged one does too, carrying the merged authentee.
      if (firstAuthResult.authenticationSucceeded() && secondAuthResult.authenticationSucceeded()) {
         result = new AuthenticationSuccessful(resultingAuthentee);
      } else {
         result = AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(resultingAuthentee);
      }

      for (Map.Entry<String, Object> e : firstAuthResult.getContextDataContainer()
            .entrySet()) {
         result.addValueToContextData(e.getKey(), e.getValue());
      }
      for (Map.Entry<String, Object> e : secondAuthResult.getContextDataContainer()
            .entrySet()) {
         result.addValueToContextData(e.getKey(), e.getValue());
      }
      result.setAuthenticationMethod(new CombinedAuthenticationMethod(
            firstAuthResult.getAuthenticationMethod(), secondAuthResult.getAuthenticationMethod()));
      return result.withAuthenticationFactorInfo(ReportingFactor.factor(firstAuthResult).plus(ReportingFactor.factor(secondAuthResult)));
   }

   /**
    * Checks the first result before the second. The cast assumes PASSWORD_CHANGE_REQUIRED results
    * are AuthenticationFailedPasswordChangeEnforced instances; any other class throws
    * ClassCastException.
    */
   private Optional<AuthenticationFailedPasswordChangeEnforced> handleLegacyPasswordChangeRequiredResult(
         AuthenticationResult firstAuthResult, AuthenticationResult secondAuthResult) {
      if (isPwdChangeWithoutAuthentee(firstAuthResult)) {
         LOG.warn(LogTypes.PASSWORD_CHANGE_REQUIRED_SAT, "First AuthenticationResult is of type \"password change " +
               "required\", but does not contain any authentee information; please update your code that uses " +
               "the deprecated AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(). AuthResult: "
               + firstAuthResult);
         return Optional.of((AuthenticationFailedPasswordChangeEnforced) firstAuthResult);
      }
      else if (isPwdChangeWithoutAuthentee(secondAuthResult)) {
         LOG.warn(LogTypes.PASSWORD_CHANGE_REQUIRED_SAT, "Second AuthenticationResult is of type \"password change " +
               "required\", but does not contain any authentee information; please update your code that uses " +
               "the deprecated AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(). AuthResult: "
               + secondAuthResult);
         return Optional.of((AuthenticationFailedPasswordChangeEnforced) secondAuthResult);
      } else {
         return Optional.empty();
      }
   }

   /**
    * Matches legacy password-change results created without an authentee; such results can neither
    * be merged nor have their username replaced.
    */
   private boolean isPwdChangeWithoutAuthentee(AuthenticationResult authResult) {
      return authResult.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)
            && AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.getAuthenteeForPasswordChange(authResult) == null;
   }

   /**
    * Treats a required password change as a pass for flow decisions: it can reach the second
    * factor, be merged and receive roles, while the returned result still reports the change.
    */
   private boolean isSuccessfulOrPwdChg(AuthenticationResult authResult) {
      return authResult.authenticationSucceeded()
            || authResult.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED);
   }

   /**
    * For a password-change result this returns the authentee attached for the change, which is
    * null on legacy results.
    */
   private static Authentee getAuthenteeFromResult(AuthenticationResult authResult) {
      return authResult.authenticationSucceeded() ? authResult.getAuthentee()
            : AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.getAuthenteeForPasswordChange(authResult);
   }

   private AuthenticationResult updateAuthenticationResultWithDataFromUser(
         AuthenticationResult inputAuthResult,
         Optional<PersistentUser> user) throws AuthenticatorException {
      Objects.requireNonNull(inputAuthResult, "inputAuthResult must not be null");
      if (user.isEmpty()) {
         // Without a persisted user the result is returned unchanged and gets no roles and no lock
         // or validity check.
         return inputAuthResult; // no user, no authorization
      } else {
         return updateAuthenticationResultWithDataFromUser(inputAuthResult, user.get());
      }
   }

   /**
    * Failed results only get the user attached; passing ones may first take the persisted
    * username, when useUsernameFromUserPersister is set, and then go through the lock, validity
    * and enforced-password checks and receive roles.
    */
   private AuthenticationResult updateAuthenticationResultWithDataFromUser(
         AuthenticationResult inputAuthResult,
         PersistentUser userData) throws AuthenticatorException {
      if (!isSuccessfulOrPwdChg(inputAuthResult)) {
         return applyUserDataToFailedResult(inputAuthResult.asFailedAuthResult(), userData);
      } else {
         AuthenticationResult authResult = useUsernameFromUserPersister
               ? replaceUsernameInAuthenticationResult(inputAuthResult, userData.getName())
               : inputAuthResult;
         return checkUserValidityAndAddRolesOnSuccessfulResultOrPwdChg(authResult, userData);
      }
   }

   /**
    * Builds a result of the same kind whose authentee has newName plus the old authentee's roles
    * and context data, then copies result context data, method and factor info; e.g. a credential
    * name JDoe with persisted name jdoe ends as jdoe.
    */
   private AuthenticationResult replaceUsernameInAuthenticationResult(
         AuthenticationResult oldResult,
         String newName) throws AuthenticatorException {
      if (isPwdChangeWithoutAuthentee(oldResult)) {
         // there is no authentee to update in this case
         LOG.warn(LogTypes.PASSWORD_CHANGE_REQUIRED_SAT, "AuthenticationResult is of type \"password change " +
               "required\", but does not contain any authentee information; please update your code that uses " +
               "the deprecated AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(). AuthResult: "
               + oldResult);
         return oldResult;
      }

      Authentee oldAuthentee = getAuthenteeFromResult(oldResult);
      Authentee newAuthentee = new AuthenteeImpl(newName);
      newAuthentee.addGrantedRolesFromOtherAuthentee(oldAuthentee);
      newAuthentee.addContextDataFromOtherAuthentee(oldAuthentee);
      AuthenticationResult newResult = copyAuthenticationResult(oldResult, newAuthentee);
      for (Map.Entry<String, Object> entry : oldResult.getContextDataContainer().entrySet()) {
         newResult.addValueToContextData(entry.getKey(), entry.getValue());
      }
      newResult.setAuthenticationMethod(oldResult.getAuthenticationMethod());
      oldResult.getAuthenticationFactorInfo()
            .map(newResult::withAuthenticationFactorInfo);
      return newResult;
   }

   /**
    * Only successful and password-change results can be copied; any other kind throws, which
    * callers avoid by checking isSuccessfulOrPwdChg first.
    */
   private static AuthenticationResult copyAuthenticationResult(
         AuthenticationResult oldResult,
         Authentee newAuthentee) throws AuthenticatorException {
      if (oldResult.authenticationSucceeded()) {
         return new AuthenticationSuccessful(newAuthentee);
      } else if (oldResult.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)) {
         return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(newAuthentee);
      } else {
         throw new AuthenticatorException(
               "Authentication result is neither successful nor a mandatory password change");
      }
   }

   /**
    * The latest successful login is set only on failed results whose type needs more steps; the
    * user itself is attached to every failed result.
    */
   private AuthenticationResult applyUserDataToFailedResult(AuthenticationFailed authResult,
         PersistentUser userData) {
      if (authResult.getType().moreStepsRequired()) {
         authResult.setLatestSuccessfulLogin(userData.getLatestSuccessfulLogin());
      }
      authResult.setPersistentUser(userData);
      return authResult;
   }

   /**
    * Checks run in order: locked, invalid, enforced password change, then roles. A successful
    * login of a user with an enforced password change is turned into PASSWORD_CHANGE_REQUIRED
    * after the roles were added, so the new result carries them.
    */
   private AuthenticationResult checkUserValidityAndAddRolesOnSuccessfulResultOrPwdChg(
         AuthenticationResult authResult, PersistentUser userData) throws AuthenticatorException {
      if (userData.isLocked()) {  // fail user if it got locked during second step
         return AuthenticationFailed.USER_LOCKED.createResult();
      }
      if (PersistentUserValidator.isInvalid(userData, additionalUserValidators)) {
         // fail user if it became invalid during second step
         return AuthenticationFailed.USER_INVALID.createResult();
      }
      if (isPasswordChangeEnforced(userData) && authResult.authenticationSucceeded()) {
         addRolesAndContextDataToAuthentee(authResult.getAuthentee(), userData);
         return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResultFromSuccessful(authResult.asSuccessfulAuthResult());
      }
      if (authResult.authenticationSucceeded()) {
         addRolesAndContextDataToAuthentee(authResult.getAuthentee(), userData);
      } else if (authResult.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED)
            && getAuthenteeFromResult(authResult) != null) {
         addRolesAndContextDataToAuthentee(getAuthenteeFromResult(authResult), userData);
      }
      return authResult;
   }

   /**
    * Each role is added in its formatRole form, and the user's context data is added to the
    * authentee's container.
    */
   private void addRolesAndContextDataToAuthentee(Authentee authentee, PersistentUser userData) {
      for (Role role : userData.getRoles()) {
         authentee.addGrantedRoleName(role.formatRole());
      }
      authentee.getContextDataContainer().putAll(userData.getContextData());
   }

   /**
    * Predicts, before a failure is counted, the result the login would end with: a successful
    * input becomes USER_LOCKED, USER_INVALID or PASSWORD_CHANGE_REQUIRED by the user's state,
    * checked in that order; any other input is returned as it is. Validity here is the user's own,
    * without the additional validators.
    */
   private AuthenticationResult predictFinalAuthResult(AuthenticationResult inResult, PersistentUser userData) {
      if (userData != null && inResult.authenticationSucceeded()) {
         if (userData.isLocked()) {
            return AuthenticationFailed.USER_LOCKED.createResult();
         } else if (!userData.getUserValidity().isValid()) {
            return AuthenticationFailed.USER_INVALID.createResult();
         } else if (isPasswordChangeEnforced(userData)) {
            return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResultFromSuccessful(
                  inResult.getSuccessfulResult().orElseThrow());
         } else {
            return inResult;
         }
      } else {
         return inResult;
      }
   }

   /**
    * && binds tighter than ||, so the forced flag alone is enough; otherwise the next enforced
    * change time must be set and in the past, e.g. one a minute ago enforces a change and null
    * does not. Users without passwords never have one enforced.
    */
   private boolean isPasswordChangeEnforced(PersistentUser userData) {
      if (userData instanceof PersistentUserWithPassword pwUser) {
         return pwUser.passwordChangeForced() || pwUser.getNextEnforcedChangeTimestamp() != null
               && pwUser.getNextEnforcedChangeTimestamp().before(new Date());
      } else {
         return false;
      }
   }

   /**
    * Reloads the user by name through loadUser, so nothing is counted when that returns empty,
    * then counts the failure.
    */
   protected Optional<PersistentUser> increaseFailedLoginsBasedOnAuthenticationResult(
         TwoFactorAuthenticatorSession session,
         AuthenticationFailed result, String username) throws AuthenticatorException {
      return increaseFailedLoginsBasedOnAuthenticationResult(session, result, loadUser(result, username));
   }

   /**
    * Does nothing without a user; otherwise counts the failure only if the predicted final
    * result's type increments the counter. Returns the same user so callers can attach its data to
    * the result.
    */
   private Optional<PersistentUser> increaseFailedLoginsBasedOnAuthenticationResult(
         TwoFactorAuthenticatorSession session,
         AuthenticationFailed result,
         Optional<PersistentUser> userData
   ) throws AuthenticatorException {
      if (userData.isEmpty()) {
         return userData;
      }
      String username = userData.get().getName();
      try {
         AuthenticationResult finalAuthResult = predictFinalAuthResult(result, userData.get());

         if (finalAuthResult.asFailedAuthResult().getType().increaseFailedLoginsCounter()) {
            increaseFailedLogins(session, userData.get(), new Date(), finalAuthResult.asFailedAuthResult());
         }
      } catch (NotUniqueException e) {
         // NotUniqueException and NotFoundException are caught before PersisterException so their
         // specific messages are kept.
         throw new AuthenticatorException("User " + LogUtil.quote(username) + " has become ambiguous " +
               "during multi-step authentication", e);
      } catch (NotFoundException e) {
         throw new AuthenticatorException("User " + LogUtil.quote(username) + " has been deleted " +
               "during multi-step authentication", e);
      } catch (PersisterException e) {
         throw new AuthenticatorException("Error loading user " + LogUtil.quote(username) +
               " during multi-step authentication", e);
      }
      return userData;
   }

   /**
    * The attempt time is always set and the user always persisted; only when isUpdateFailedLogins
    * agrees is the counter raised. With a maximum of 5, the 5th failure leaves 5-5+1=1 attempt and
    * the 6th leaves 0, which locks the user, so one try beyond the maximum is allowed.
    */
   private void increaseFailedLogins(TwoFactorAuthenticatorSession session,
         PersistentUser userData, Date now, AuthenticationFailed finalAuthResult)
         throws AuthenticatorException, PersisterException {
      userData.setLatestLoginAttempt(now);
      if (isUpdateFailedLogins(session, finalAuthResult, userData)) {
         userData.increaseFailedLogins();
         // A maximum of 0 turns locking off, and an already locked user is counted but gets no
         // remaining-attempts value.
         if (getMaxFailedLogins() > 0 && !userData.isLocked()) {
            // always allow to correct password in last try (which typically is the second authentication step)
            int remainingAttempts = Math.max(getMaxFailedLogins() - userData.getFailedLogins() + 1, 0);
            finalAuthResult.setRemainingAttempts(Optional.of(remainingAttempts));

            if (remainingAttempts == 0) {
               // lockUser only changes the object; makeUserPersistent below stores the lock
               // together with the raised counter.
               lockUser(userData, PredefinedLockReason.TOO_MANY_LOGIN_FAILED);
               finalAuthResult.setUserGotLocked();
               AuditLogger.log(LogTypes.LOCKING_USER_SAT,
                     "Locked user " + LogUtil.quote(userData.getName()) + " because: too many failed login attempts");
               UserTrailLogger.log(userData.getName(), "Locked user because: too many failed login attempts");
            }
         }
      }
      getUserPersister().makeUserPersistent(userData);
   }

   /**
    * Records the current time as a successful login and persists it; skipped when no user was
    * loaded.
    */
   private void updateUserDataOnSuccessfulLogin(Optional<PersistentUser> userData)
         throws AuthenticatorException {
      if (userData.isEmpty()) {
         return;
      }
      userData.get().successfullyLoggedIn(new Date());
      try {
         getUserPersister().makeUserPersistent(userData.get());
      } catch (PersisterException e) {
         throw new AuthenticatorException(
               "Error persisting user \"" + userData.get().getName() + "\" during multi-step authentication: " +
                     e.getMessage(), e);
      }
   }

   /**
    * Returns empty without a persister, result or username, and for not-found, ambiguous or
    * invalid results; otherwise any lookup error becomes an AuthenticatorException stating the
    * user became ambiguous, was deleted or could not be loaded during the login.
    */
   protected Optional<PersistentUser> loadUser(AuthenticationResult result, String username) throws AuthenticatorException {
      if (getUserPersister() == null
            || result == null
            || result.isOfType(AuthenticationFailed.USER_NOT_FOUND)
            || result.isOfType(AuthenticationFailed.USER_AMBIGUOUS)
            || result.isOfType(AuthenticationFailed.USER_INVALID)
            || username == null) {
         return Optional.empty();
      }
      try {
         return Optional.of(getUserPersister().getPersistentUserByName(username));
      } catch (NotUniqueException e) {
         throw new AuthenticatorException("User \"" + username + "\" has become ambiguous during multi-step " +
               "authentication", e);
      } catch (NotFoundException e) {
         throw new AuthenticatorException("User \"" + username + "\" has been deleted during multi-step " +
               "authentication", e);
      } catch (PersisterException e) {
         throw new AuthenticatorException("Error loading user \"" + username + "\" during multi-step " +
               "authentication", e);
      }
   }

   /**
    * Marks the user locked with the reason's resource key and the current time but does not
    * persist; the caller has to.
    */
   protected void lockUser(PersistentUser user, LockReason lockReason) {
      user.setLocked();
      user.setLockReason(lockReason.getResourceKey());
      user.setLockDate(new Date());
   }

   public boolean isDisplayLastLoginTimestamp() {
      return displayLastLoginTimestamp;
   }

   /**
    * Returns null when no persister is configured; user lookups, failure counting and locking in
    * this class are then skipped.
    */
   protected abstract UserPersister getUserPersister();

   /**
    * Zero turns off locking and remaining-attempt values.
    */
   protected int getMaxFailedLogins() {
      return maxFailedLogins;
   }

   @VisibleForTesting
   void setMaxFailedLogins(int maxFailedLogins) {
      this.maxFailedLogins = maxFailedLogins;
   }

   /**
    * Fields keep Java defaults here: maxFailedLogins 0, so no locking, both booleans false and
    * additionalUserValidators null.
    */
   @SuppressFBWarnings(justification = "generated code")
   protected TwoFactorAuthenticator() {
   }

   /**
    * Stores all four settings as given, including the validator list itself.
    */
   @SuppressFBWarnings(justification = "generated code")
   public TwoFactorAuthenticator(
         int maxFailedLogins,
         boolean displayLastLoginTimestamp,
         boolean useUsernameFromUserPersister,
         List<UserValidator> additionalUserValidators) {

      this.maxFailedLogins = maxFailedLogins;
      this.displayLastLoginTimestamp = displayLastLoginTimestamp;
      this.useUsernameFromUserPersister = useUsernameFromUserPersister;
      this.additionalUserValidators = additionalUserValidators;
   }

   /**
    * Holds per-login state across calls: the first credential and inner session from the first
    * call, and the second session plus first result once switched.
    */
   protected static class TwoFactorAuthenticatorSession implements AuthenticationSession {

      private UserCredential firstCredential;

      private final AuthenticationSession firstSession;

      /**
       * Null until switchToSecondAuthenticator is called; non-null marks the switched state.
       */
      private AuthenticationSession secondSession;

      /**
       * First step's result, kept for merging with and reporting alongside second-step results.
       */
      private AuthenticationResult authResultFromFirst;

      TwoFactorAuthenticatorSession(AuthenticationSession firstAuthenticatorsSession) {
         firstSession = firstAuthenticatorsSession;
      }

      void setFirstCredential(UserCredential firstCredential) {
         this.firstCredential = firstCredential;
      }

      UserCredential getFirstCredential() {
         return firstCredential;
      }

      /**
       * Null until authenticate has stored a UserCredential.
       */
      String getUsername() {
         return firstCredential == null ? null : firstCredential.getUserName();
      }

      /**
       * The switch only takes effect with a non-null session, since the switched state is just
       * secondSession being non-null.
       */
      protected void switchToSecondAuthenticator(AuthenticationSession session,
            AuthenticationResult authResultFromFirstArg) {
         secondSession = session;
         authResultFromFirst = authResultFromFirstArg;
      }

      AuthenticationResult getAuthenticationResultFromFirst() {
         return authResultFromFirst;
      }

      boolean amUsingSecondAuthenticator() {
         return secondSession != null;
      }

      public AuthenticationSession getFirstSession() {
         return firstSession;
      }

      public AuthenticationSession getSecondSession() {
         return secondSession;
      }
   }

}
