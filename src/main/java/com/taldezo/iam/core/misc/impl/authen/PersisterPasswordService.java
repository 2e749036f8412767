/*
 * Verifies, changes and resets user passwords directly against a user store, hashing new passwords
 * with the configured main hash function. Every public entry point first loads the user through
 * getUserFromStore. A check goes either through a separate authenticator or down a hash path that
 * tries the main hash, then latin1 variants, then legacy hashes, then a 50-character truncated
 * password, and rehashes the stored password on any fallback match. After that, a shared static
 * helper applies the expiry rules and, for change attempts only, counts wrong old passwords and
 * may lock the user. Changes and resets run the password policy chosen by context before the new
 * hash and timestamps are stored.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.authen.SideEffectFreePasswordCheck;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.authen.credential.UserPasswordCredentialImpl;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.util.password.hash.PasswordCheckerWithLegacyLatin1Support;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.DateUtils;

/**
 * A comprehensive password service plugin that operates directly on the configured user store plugin (exception: password check, see below).<p>This plugin allows
 * the implementation of arbitrary password policies and supports password histories.</p><p>If the existing (current) password before the change is not correct,
 * this plugin does increase the number of failed logins if "Maximum Wrong Old Passwords" is not 0.</p><p>The existing (current) password can be checked in two
 * ways:<ol> <li>Using the configured user store by comparing the stored password hash value to the recomputed hash value. This variant requires only the
 * configuration of a hash function plugin (see property "Hash Function").</li> <li>Using a separate authenticator plugin called to verify the password. The
 * specified authenticator plugin is called with a new authentication session and with the username and the password as credential. This variant requires the
 * configuration of an authenticator plugin (see property "Password Check Authenticator") and a hash function plugin (see property "Hash Function").</li></ol></p>
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Plugin(
   description = "A comprehensive password service plugin that operates directly on the configured user store plugin (exception: password check, see "
                 + "below).<p>This plugin allows the implementation of arbitrary password policies and supports password histories.</p><p>If the existing "
                 + "(current) password before the change is not correct, this plugin does increase the number of failed logins if \"Maximum Wrong Old "
                 + "Passwords\" is not 0.</p><p>The existing (current) password can be checked in two ways:<ol> <li>Using the configured user store by "
                 + "comparing the stored password hash value to the recomputed hash value. This variant requires only the configuration of a hash function "
                 + "plugin (see property \"Hash Function\").</li> <li>Using a separate authenticator plugin called to verify the password. The specified "
                 + "authenticator plugin is called with a new authentication session and with the username and the password as credential. This variant "
                 + "requires the configuration of an authenticator plugin (see property \"Password Check Authenticator\") and a hash function plugin (see "
                 + "property \"Hash Function\").</li></ol></p>"
)
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" }, openGroups = "Basic Settings")
public class PersisterPasswordService implements SideEffectFreePasswordCheck {

   /**
    * Note to be displayed in the hash function property description.
    */
   public static final String PASSWORD_HASH_ENCODING_NOTE = "<p><b>NOTE:</b> Some password hashes, such as " +
                                                            "SHA 256 Password Hash or Scrypt Password Hash, produce binary output. " +
                                                            "If one of these is used, make sure the persistence layer supports " +
                                                            "binary data in the hash field and the corresponding persistence plugins " +
                                                            "(e.g. Database User Store or Ldap Connector) are configured to treat " +
                                                            "hash values as binary values.<br/>" +
                                                            "In case the persistence layer expects a string, encode the password hash " +
                                                            "by wrapping it with an encoder. To achieve this, use the Password Hash " +
                                                            "Configuration plugin and specify the hash function (such as Scrypt Password " +
                                                            "Hash) together with the desired encoder. We recommend using the Base64 " +
                                                            "Password Hash Encoder.</p>";

   // Every read and write goes through userStore.getUserStore(), including the hash rewrites that
   // happen during a plain password check.
   @PluginProperty(
      optional = false, globalPluginReference = "globalUserStore",
      description = "The user store to verify and change passwords. <p>The capabilities and the configuration of the user store influence the " +
                    "capabilities of this plugin. If, for example, the user store does not load or store information about the latest password change, " +
                    "this plugin will not be able to use this information.</p>"
   )
   @GroupProperty(groupIdentifier = "Basic Settings")
   private UserStoreProvider userStore;

   // Null means passwords never expire; the value is passed on to both static helpers. For
   // example, with 90 and a latest change 100 days ago, a successful check computes a due date 10
   // days in the past and reports the password as expired.
   @IntegerProperty(
      optional = true,
      description = "The number of days a password may be used before it must be changed. <p>If a password is changed, this plugin sets the " +
                    "latest-password-change-timestamp and (if this property is defined) also updates the " +
                    "next-enforced-password-change-timestamp.</p><p>If this property is not defined, the " +
                    "next-enforced-password-change-timestamp is not updated.</p>",
      exampleValues = { 30, 365, 90 }, minValue = 1
   )
   @GroupProperty(groupIdentifier = "Basic Settings")
   private Integer passwordValidityDays;

   /**
    * The name of password hash property. The name must match the property name below.
    */
   public static final String HASH_FUNCTION_DISPLAY_NAME = "Hash Function";

   // Hashes new passwords, verifies the current one on the hash path, and is the only function
   // used by checkPasswordWithoutSideEffects and the truncated-password retry. It is also handed
   // to the policy on every change or reset.
   @PluginProperty(
      optional = false, description = "The password hash function used for verification and password change. " +
                                      "This property is required if the existing (current) password should " +
                                      "be checked directly using the user store plugin " +
                                      "(see also plugin description above) and also when storing a new password.<p>" +
                                      "Note that the password hash function may or may not support password history checks. " +
                                      "If the configured password hash function does not support password history checks " +
                                      "but a policy checker requires this capability, the history check is omitted and " +
                                      "a log warning is written.</p>" +
                                      PASSWORD_HASH_ENCODING_NOTE,
      displayName = HASH_FUNCTION_DISPLAY_NAME
   )
   @GroupProperty(groupIdentifier = "Basic Settings")
   private PasswordHash hashFunction;

   // When set, checkPasswordInternal uses only this authenticator, so the latin1, legacy-hash and
   // truncated-password fallbacks, and their rehashing, are never used.
   @PluginProperty(
      optional = true,
      description = "An authenticator plugin used to verify the existing (current) password during the password change." +
                    "<p>If this property is provided, the specified plugin is called with the username " +
                    "and password to verify the existing (current) password instead of loading the user data and " +
                    "comparing the password hashes (see also plugin description).</p>"
   )
   @GroupProperty(groupIdentifier = "Basic Settings")
   private Authenticator passwordCheckAuthenticator;

   /**
    * The name of the legacy password hash properties. The name must match exactly the name of the property below.
    */
   public static final String LEGACY_HASH_FUNCTIONS_DISPLAY_NAME = "Legacy Hash Functions";

   // Iterated in list order; the first entry that matches ends the search, and the password is
   // then rehashed with the main hash function, not with the matching legacy one.
   @PluginListProperty(
      optional = true,
      description = "<p>If the password cannot be verified using the main \"Hash Function\" above, all hashes in this list are tried as well. " +
                    "If any hash of this list matches, the password is stored using the current main hash function (see property \"Hash Function\")." +
                    " In this case, a potential password history is lost.</p>" +
                    "<p>This feature allows changing the password hash function with automatic migration of all users that log in.</p>" +
                    "<p>Notice that having a legacy hash function in this list producing the same output length as the main hash function can pose " +
                    "a security risk since it might be possible for an attacker to provoke a match using a weaker hash method.</p>"
   )
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private List<PasswordHash> legacyHashFunctions;

   // Gates the latin1 retry both for the main hash function and for each legacy hash function.
   @BooleanProperty(
      optional = true,
      description = "<p>If enabled, passwords containing special characters stored by IAM earlier than 6.3 are still accepted. This option does " +
                    "not have to be activated if all passwords were set using IAM 6.3 or later or if all passwords were set via webservices or REST.</p>" +
                    "<p>To support legacy passwords, those with special characters are additionally checked using their legacy encoding in latin1 and " +
                    "if matching, they are rehashed and stored using the current hash function. In this case, a potential password history is lost.</p>",
      defaultValue = "false"
   )
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private boolean checkUsingLatin1Encoding;

   // Only the main hash function is tried on the truncated form, never the legacy list.
   @BooleanProperty(
      optional = true,
      description = "<p>If enabled, all failed checks on passwords longer than 50 characters will lead to a second check using only the first 50 " +
                    "characters. If successful, the full password is stored.</p><p>Prior to IAM 7.3 the password input field on JSPs was limited to 50 " +
                    "characters, with overflowing characters being truncated by the browser. This limit has been removed with IAM 7.3, leading to the full " +
                    "password being sent to IAM. For new installations with IAM 7.3 or later, this setting should not be enabled.</p>",
      defaultValue = "false"
   )
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private boolean checkTruncatedPassword;

   // Applied only on change calls. It is also the base for the remaining retries reported by
   // changePassword; for example, 5 minus 3 failed logins gives 2.
   @IntegerProperty(
      optional = true, defaultValue = 5,
      description = "The number of wrong old passwords during a password change before a user is locked." +
                    " <p><b>Warning:</b> Make sure that number of logins is not increased by the calling application, too. " +
                    "</p><p><b>Note:</b> The number of failed logins is increased when providing a wrong password in a <i>password change call</i>." +
                    " When only <i>checking</i> a wrong password, the number of failed logins is not increased.</p>",
      exampleValues = { 1, 3, 5 }, minValue = 1
   )
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private int maximumWrongOldPasswords;

   private static final ELogger LOG = ELoggerFactory.getLogger(PersisterPasswordService.class);

   // Stays null until setPasswordPolicy is called; changePasswordInternal fills in the null policy
   // on first use, so the field can also be written during a change.
   private PasswordPolicy passwordPolicy;

   @Override
   public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
      // Passing false means a wrong password here never increases failed logins. A fallback match
      // can still rewrite the stored hash, and an expiry found here can still be stored.
      Objects.requireNonNull(userId, "userId must not be null");
      Objects.requireNonNull(password, "password must not be null");
      PersistentUserWithPassword up = getUserFromStore(userId);
      return checkPasswordInternal(up, password, false);
   }

   private PasswordCheckResult checkPasswordInternal(PersistentUserWithPassword userData, String password, boolean checkIsForChanging)
      throws PasswordServiceException {

      Objects.requireNonNull(userData, "userData must not be null");
      Objects.requireNonNull(password, "password must not be null");

      // The authenticator takes priority whenever it is configured; otherwise the stored hash is
      // compared locally.
      PasswordCheckResult res = passwordCheckAuthenticator == null ?
         checkUsingHashFunction(userData, password) :
         checkUsingAuthenticator(userData, password);
      // Passing null instead of the maximum switches off failure counting in the helper, which is
      // how plain checks avoid locking users.
      updatePasswordCheckResultAndUserDataBasedOnUserData(res, userData, userStore.getUserStore(), passwordValidityDays,
         checkIsForChanging ? maximumWrongOldPasswords : null);
      return res;
   }

   private PasswordCheckResult checkUsingAuthenticator(PersistentUserWithPassword userData, String password) throws PasswordServiceException {
      // The credential pairs the stored user name, not the identity passed in by the caller, with
      // the password being checked.
      Credential cred = new UserPasswordCredentialImpl(userData.getName(), password);
      try {
         // A fresh session is requested for each check, so no state carries over between two
         // calls.
         AuthenticationSession session = passwordCheckAuthenticator.getAuthenticationSession();
         AuthenticationResult authRes = passwordCheckAuthenticator.authenticate(session, cred);

         // A PASSWORD_CHANGE_REQUIRED failure still counts as a correct password; the next line
         // records that a change is enforced.
         PasswordCheckResult res = new PasswordCheckResult(
            authRes.authenticationSucceeded() || authRes.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED));
         res.setPasswordChangeEnforced(authRes.isOfType(AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED));
         return res;
      } catch (AuthenticatorException e) {
         // Authenticator errors are rethrown as PasswordServiceException naming the user and the
         // authenticator class, so callers handle only one exception type.
         throw new PasswordServiceException("Cannot check password of user \""
                                            + userData.getName() +
                                            "\" for password change using authenticator plugin \""
                                            + passwordCheckAuthenticator.getClass().getName() + "\"", e);
      }
   }

   // The checks run from the cheapest and most current to the most lenient, and the first match
   // wins. Only a match by the main hash leaves the stored hash untouched.
   private PasswordCheckResult checkUsingHashFunction(PersistentUserWithPassword userData, String passwordToCheck) {
      byte[] storedPasswordHash = userData.getPasswordHash();
      // A user with no stored hash fails at once, without trying any fallback and without writing
      // to the store.
      if (storedPasswordHash == null) {
         return new PasswordCheckResult(false);
      }

      var passwordChecker = PasswordCheckerWithLegacyLatin1Support.builder()
                                                                  .hashFunction(hashFunction)
                                                                  .passwordToCheck(passwordToCheck)
                                                                  .storedPasswordHash(storedPasswordHash)
                                                                  .build();
      if (passwordChecker.isPasswordValid()) {
         return new PasswordCheckResult(true);
      }

      // This step runs only when the option is on. A match proves the password but the stored hash
      // is in a legacy form, so the hash is replaced.
      if (checkUsingLatin1Encoding && passwordChecker.areLegacyPasswordsValid()) {
         replacePasswordHash(userData, passwordToCheck);
         return new PasswordCheckResult(true);
      }

      // This runs after the latin1 check, so a password matching both ways is rehashed only once.
      if (doLegacyHashFunctionsMatch(storedPasswordHash, passwordToCheck)) {
         replacePasswordHash(userData, passwordToCheck);
         return new PasswordCheckResult(true);
      }

      // On a match, the full password, not its 50-character prefix, is rehashed and stored, so
      // later checks pass on the first step.
      if (doesTruncatedPasswordMatch(storedPasswordHash, passwordToCheck)) {
         replacePasswordHash(userData, passwordToCheck);
         return new PasswordCheckResult(true);
      }

      return new PasswordCheckResult(false);
   }

   // Clears the old hash before setting the new one, then writes the user at once. This store
   // update happens even inside checkPassword.
   private void replacePasswordHash(PersistentUserWithPassword userData, String password) {
      userData.clearPasswordHash();
      userData.setPassword(password, hashFunction);
      userStore.getUserStore().update(userData);
      LOG.info("Updated user password hash to current hash function.");
   }

   private boolean doLegacyHashFunctionsMatch(byte[] storedPasswordHash, String passwordToCheck) {
      // An empty list skips the loop and its debug log entirely.
      if (legacyHashFunctions.isEmpty()) {
         return false;
      }

      LOG.debug("Checking password using legacy hash functions...");

      for (PasswordHash legacyHash : legacyHashFunctions) {
         var passwordChecker = PasswordCheckerWithLegacyLatin1Support.builder()
                                                                     .hashFunction(legacyHash)
                                                                     .passwordToCheck(passwordToCheck)
                                                                     .storedPasswordHash(storedPasswordHash)
                                                                     .build();

         // Each legacy hash gets both the direct comparison and, if enabled, the latin1 variants,
         // in the same way as the main hash.
         if (passwordChecker.isPasswordValid() || (checkUsingLatin1Encoding && passwordChecker.areLegacyPasswordsValid())) {
            return true;
         }
      }

      return false;
   }

   private boolean doesTruncatedPasswordMatch(byte[] storedPasswordHash, String passwordToCheck) {
      // Example: a 60-character password is retried as its first 50 characters, while a
      // 50-character one returns false because it has no shorter form.
      if (checkTruncatedPassword && passwordToCheck.length() > 50) {
         return hashFunction.checkPasswordHash(passwordToCheck.substring(0, 50), storedPasswordHash);
      }

      return false;
   }

   /**
    * Uses the data from the given {@code user} to update the given {@code res} and, where needed, the user itself.
    *
    * @param res the resulting data
    * @param user the data of the user to check
    * @param userStore user store to store new user data
    * @param passwordValidityDays {@code null} if password is valid indefinitely.
    * @param maximumWrongOldPasswords {@code null} if a wrong password should not increase the number of failed logins.
    */
   public static void updatePasswordCheckResultAndUserDataBasedOnUserData(PasswordCheckResult res,
                                                                          PersistentUserWithPassword user,
                                                                          UserStore userStore,
                                                                          Integer passwordValidityDays,
                                                                          Integer maximumWrongOldPasswords) {
      // For a correct password the expiry rules are applied. For a wrong one, failures are counted
      // only when a positive maximum was passed in.
      if (res.isPasswordCorrect()) {
         // Starts from the user's own forced-change flag; the branches below can only set it to
         // true, never clear it.
         res.setPasswordChangeEnforced(user.passwordChangeForced());
         // A stored due date that has already passed marks the password both expired and forced,
         // without any write to the store.
         if (user.getNextEnforcedChangeTimestamp() != null && user.getNextEnforcedChangeTimestamp().before(new Date())) {
            res.setPasswordChangeEnforced(true);
            res.setPasswordExpired(true);
         } else if (user.getLatestPasswordChangeTimestamp() != null && passwordValidityDays != null) {
            Date nextEnforcedDate = DateUtils.addDays(user.getLatestPasswordChangeTimestamp(),
               passwordValidityDays);
            if (nextEnforcedDate.before(new Date())) {
               user.setNextEnforcedPasswordChangeTimestamp(nextEnforcedDate);
               userStore.update(user);
               res.setPasswordChangeEnforced(true);
               res.setPasswordExpired(true);
            }
         }
      } else if (maximumWrongOldPasswords != null && maximumWrongOldPasswords > 0) {
         // Records the count before the increment, so the value from before this failed attempt is
         // kept.
         user.setFailedLoginsBeforeLatestSuccessfulLogin(user.getFailedLogins());
         user.increaseFailedLogins();
         // Example: with a maximum of 5, the fifth wrong old password raises the count from 4 to
         // 5, locks the user and writes an audit entry.
         if (user.getFailedLogins() >= maximumWrongOldPasswords) {
            user.setLocked();
            user.setLockDate(new Date());
            user.setLockReason(PredefinedLockReason.MAX_WRONG_OLD_PASSWORD.getResourceKey());
            AuditLogger.log(LogTypes.LOCKING_USER_SAT, "Locking user \"" + user.getName() +
                                                       "\" after password change/check attempt with wrong password because maximum number " +
                                                       "of failed login attempts has been reached.");
         }
         // The user is saved even when not locked, so the increased counter persists across calls.
         userStore.update(user);
      }
   }


   // A null oldPassword marks a reset and selects resetContext. Otherwise changeContext is used,
   // so callers pass the unused context as null.
   private PasswordChangeResult changePasswordInternal(PersistentUserWithPassword userData,
                                                       String oldPassword, String newPassword,
                                                       PasswordService.PasswordResetContext resetContext,
                                                       PasswordService.PasswordChangeContext changeContext) throws PasswordServiceException {

      // Starts as "existing password correct" because callers have already verified the old
      // password, or have none to verify on a reset.
      PasswordChangeResult res = new PasswordChangeResult().setExistingPasswordWrong(false);

      // Falls back to the null policy when no policy was ever set, so the validation calls below
      // always have a target.
      if (passwordPolicy == null) {
         passwordPolicy = NullPasswordPolicy.NULL_PASSWORD_POLICY;
      }
      PasswordPolicyCheckResult policyCheckResult;
      // oldPassword will only be null when a password was reset, so we use the PasswordResetContext
      if (oldPassword == null) {
         // equals is called on the context itself, which requires a non-null context on the reset
         // path.
         if (resetContext.equals(PasswordService.PasswordResetContext.BY_USER)) {
            policyCheckResult = passwordPolicy.validatePasswordOnResetByUser(newPassword, hashFunction,
               AuthUserBeanImpl.convert(userData));
         } else if (resetContext.equals(PasswordService.PasswordResetContext.BY_ADMIN)) {
            policyCheckResult = passwordPolicy.validatePasswordOnResetByAdmin(newPassword, hashFunction,
               AuthUserBeanImpl.convert(userData));
         } else {
            // Any reset context other than BY_USER and BY_ADMIN fails here without changing the
            // user.
            throw new PasswordServiceException("The provided PasswordResetContext is not supported: " + resetContext.name());
         }
      } else {
         if (changeContext.equals(PasswordService.PasswordChangeContext.VOLUNTARY)) {
            policyCheckResult = passwordPolicy.validatePasswordOnVoluntaryChange(newPassword, oldPassword, hashFunction,
               AuthUserBeanImpl.convert(userData));
         } else if (changeContext.equals(PasswordService.PasswordChangeContext.ENFORCED)) {
            policyCheckResult = passwordPolicy.validatePasswordOnMandatoryChange(newPassword, oldPassword, hashFunction,
               AuthUserBeanImpl.convert(userData));
         } else {
            // Any change context other than VOLUNTARY and ENFORCED is rejected in the same way,
            // before anything is stored.
            throw new PasswordServiceException("The provided PasswordChangeContext is not supported: " + changeContext.name());
         }
      }

      // A rejected password adds the policy result and leaves the stored user unchanged; nothing
      // is written.
      if (!policyCheckResult.isValid()) {
         res.addPolicyResult(policyCheckResult);
      } else {
         // The hash and the timestamps are changed in memory first, then stored in a single
         // update.
         userData.setPassword(newPassword, hashFunction);
         updateUserDataOnSetPassword(userData, passwordValidityDays);
         userStore.getUserStore().update(userData);
         res.setPasswordChangeSucceeded();
      }
      return res;
   }

   /**
    * Sets the date of the latest password change to now and updates the date when the next password change will be
    * enforced; that date is cleared if {@code passwordValidityDays} is {@code null} or not positive. Also clears the
    * forced password change flag.
    *
    * @param user                 user where update will be applied
    * @param passwordValidityDays {@code null} if password is valid indefinitely.
    */
   public static void updateUserDataOnSetPassword(PersistentUserWithPassword user, Integer passwordValidityDays) {
      // A single now value makes the latest-change time and the start of the validity period match
      // exactly.
      final Date now = new Date();
      user.setLatestPasswordChangeTimestamp(now);
      // Zero or negative days clear the due date, just like null. Example: 30 days sets the due
      // date to now plus 30 days.
      if (passwordValidityDays != null && passwordValidityDays > 0) {
         user.setNextEnforcedPasswordChangeTimestamp(DateUtils.addDays(now, passwordValidityDays));
      } else {
         user.setNextEnforcedPasswordChangeTimestamp(null);
      }
      // The new password satisfies any pending forced change, so the flag is cleared along with
      // the timestamps.
      user.forcePasswordChange(false);
   }

   // Only users implementing PersistentUserWithPassword can be checked or changed; any other user
   // type raises PasswordServiceException.
   private PersistentUserWithPassword getUserFromStore(String userId) throws PasswordServiceException {
      PersistentUser user = userStore.getUserStore().getByIdentity(userId);
      if (user instanceof PersistentUserWithPassword) {
         return (PersistentUserWithPassword) user;
      } else {
         throw new PasswordServiceException("Cannot check password for user with name \""
                                            + userId + "\" because the type of this user (\""
                                            + user.getClass().getName()
                                            + "\" does not support passwords.");
      }
   }

   // Verifies the old password with failure counting, then applies the policy and stores the new
   // password only if the old one was correct.
   @Override
   public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword,
                                              PasswordService.PasswordChangeContext context) throws PasswordServiceException {
      Objects.requireNonNull(oldPassword, "oldPassword must not be null");
      Objects.requireNonNull(newPassword, "newPassword must not be null");
      PersistentUserWithPassword up = getUserFromStore(userId);
      // Passing true counts a wrong old password against maximumWrongOldPasswords, which may lock
      // the user.
      PasswordCheckResult pcr = checkPasswordInternal(up, oldPassword, true);
      if (pcr.isPasswordCorrect()) {
         return changePasswordInternal(up, oldPassword, newPassword, null, context);
      }
      // Remaining retries use the already increased counter. Example: a maximum of 5 and 2 failed
      // logins after this attempt report 3.
      return new PasswordChangeResult()
         .setExistingPasswordWrong(true)
         .setRemainingRetries(maximumWrongOldPasswords - up.getFailedLogins())
         .setPasswordCountersUpdated();
   }

   // A reset needs no old password. Only the policy can block it, and its violations are copied
   // into the reset result.
   @Override
   public PasswordResetResult resetPassword(String userId, String newPassword,
                                            PasswordService.PasswordResetContext context) throws PasswordServiceException {
      Objects.requireNonNull(newPassword, "newPassword must not be null");
      PersistentUserWithPassword up = getUserFromStore(userId);
      PasswordChangeResult chRes = changePasswordInternal(up, null, newPassword, context, null);
      PasswordResetResult reRes = new PasswordResetResult();
      if (chRes.didPasswordChangeSucceed()) {
         reRes.setPasswordChangeSucceeded();
      } else {
         // A failed reset can only come from a policy rejection, so copying the violations fully
         // describes the failure.
         for (PasswordPolicyViolation violation : chRes.getPasswordPolicyViolations()) {
            reRes.addPolicyViolation(violation);
         }
      }
      return reRes;
   }

   // Null is replaced with the null policy, so changePasswordInternal always finds a usable
   // policy.
   @Override
   public void setPasswordPolicy(PasswordPolicy policy) {
      passwordPolicy = Objects.requireNonNullElse(policy, NullPasswordPolicy.NULL_PASSWORD_POLICY);
   }


   // Uses only the main hash function, with no authenticator, legacy, latin1 or truncation
   // fallbacks. It never writes to the store and never sets expiry flags.
   @Override
   public PasswordCheckResult checkPasswordWithoutSideEffects(String userId, String password) throws PasswordServiceException {
      Objects.requireNonNull(userId, "userId must not be null");
      Objects.requireNonNull(password, "password must not be null");
      PersistentUserWithPassword up = getUserFromStore(userId);
      // A missing stored hash gives an incorrect result instead of passing null to the hash
      // function.
      if (up.getPasswordHash() == null) {
         return new PasswordCheckResult(false);
      }
      return new PasswordCheckResult(hashFunction.checkPasswordHash(password, up.getPasswordHash()));
   }

}
