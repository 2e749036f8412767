/*
 * Implements a user's password operations against a directory reached through LdapFacade, keeping
 * a cached copy of the user entity. The constructor loads that entity once; checkPassword,
 * setPassword and changePassword delegate to the facade and then, in a finally block, reload the
 * entity and the principal. Because of the finally block, later reads see the store's state even
 * after an exception. Policy checks and validity calculation read the cached entity, which must be
 * a PersistentUserWithPassword. Edits such as the next enforced change date stay in memory until
 * save() writes the entity back, and any reload before that discards them.
 */
package com.taldezo.iam.common.domain.model.password.ldap;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.PasswordChangeResult;
import com.taldezo.iam.common.domain.model.password.PasswordValidity;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.UserPasswordCheckResult;
import com.taldezo.iam.common.domain.model.password.policy.PolicyCheckArguments;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.util.password.hash.IdentityPasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;

import lombok.Builder;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;

/**
 * Implementation of UserPassword which uses the {@link LdapFacade} to talk to the user store for any required
 * password processing. After every operation on the password, the user entity is fetched anew from the user store;
 * changes to the user are persisted there using the ldap.
 */
public class LdapUserPassword implements UserPassword {

    private static final ELogger LOG = ELoggerFactory.getLogger(LdapUserPassword.class);

    private final UserIdentity userId;
    private final LdapFacade ldap;
    private final UserPrincipalService userPrincipalService;
    /**
     * Empty means age-based expiry is switched off; never null, because the constructor maps a
     * null argument to Optional.empty().
     */
    private final Optional<Duration> allowedPasswordValidityDuration;
    /**
     * Cached entity, empty when the store had no user with this identity at the last load; it is
     * replaced on every reload, so unsaved changes on it are lost then.
     */
    private Optional<PersistentUser> user;

    /**
     * Constructor to create a fully customized UserPassword.
     *
     * @param userId
     *         the ID of the user the password applies to
     * @param ldap
     *         The delegate object that manages the user via the ldap
     * @param allowedPasswordValidityDuration
     *         system wide setting to determine password validity by the age of the password. If
     *         <code>null</code> or <code>Optional.empty()</code>, this behavior is switched off. Otherwise, only passwords
     *         younger than the given Duration are considered valid until a password change is enforced.
     */
    @Builder
    public LdapUserPassword(UserIdentity userId,
                            LdapFacade ldap,
                            UserPrincipalService userPrincipalService,
                            @Nullable Optional<Duration> allowedPasswordValidityDuration
    ) {
        this.userId = userId;
        this.ldap = ldap;
        this.userPrincipalService = userPrincipalService;
        this.allowedPasswordValidityDuration = Optional
                .ofNullable(allowedPasswordValidityDuration)
                .orElse(Optional.empty());

        // Loaded eagerly, so each method can decide up front whether a missing user makes it fail
        // or return a negative result.
        user = ldap.findByIdentity(userId);
    }

    @Override
    public UserPasswordCheckResult checkPassword(Password password) {
        // Returns without contacting the facade and without a reload, reporting that no check took
        // place.
        if (user.isEmpty()) {
            LOG.debug(String.format("Cannot check password since no user with ID '%s' exists", userId.id()));
            return UserPasswordCheckResult.builder()
                    .passwordCheckPerformed(false)
                    .success(false)
                    .build();
        }

        try {
            UserPasswordCheckResult checkPasswordResult = ldap.checkPassword(userId, password);
            boolean passwordCorrect = checkPasswordResult.success();
            UserPasswordCheckResult.UserPasswordCheckResultBuilder result = UserPasswordCheckResult
                    .builder()
                    .passwordCheckPerformed(checkPasswordResult.passwordCheckPerformed())
                    .success(passwordCorrect);

            // A reported failure forces success to false, even if the facade also set success.
            if (checkPasswordResult.passwordCheckFailure().isPresent()) {
                result.passwordCheckFailure(checkPasswordResult.passwordCheckFailure().get())
                        .success(false);
            }

            // Validity is attached only when the facade reported success; it is computed before
            // the finally block reloads, so it reads the entity as it was before the check.
            if (passwordCorrect) {
                result.validity(toPasswordValidity(checkPasswordResult));
            }
            return result.build();
        } finally {
            // Runs even when the facade throws, so the cached entity and the principal reflect
            // whatever the store holds after the check.
            reloadUser();
        }
    }

    @Override
    public PasswordResetResult setPassword(Password password) {
        try {
            // Always uses the BY_USER reset context; replacePassword delegates here, so both
            // behave identically.
            return PasswordResetResult.resetResultOf(ldap.resetPassword(userId, password, PasswordService.PasswordResetContext.BY_USER));
        } finally {
            reloadUser();
        }
    }

    @Override
    public PasswordResetResult replacePassword(Password password) {
        return setPassword(password);
    }

    @Override
    public void setNextEnforcedPasswordChange(Date date) {
        // Changes only the cached entity: the date reaches the store only through save(), and a
        // reload by another operation before that discards it. Throws ViolationException when the
        // user is missing.
        getUserOrFail().setNextEnforcedPasswordChangeTimestamp(date);
    }

    @Override
    public PasswordChangeResult changePassword(Password oldPassword, Password newPassword, UserPasswordPolicy policy) {
        if (user.isEmpty()) {
            LOG.debug(String.format("Cannot change password since no user with ID '%s' found", userId.id()));
            // A missing user is reported as a wrong old password, and the facade is not called.
            return PasswordChangeResult.oldPasswordWrong();
        }

        PasswordPolicyCheckResult policyCheckResult = checkPolicy(oldPassword, newPassword, policy); // general policy check
        // On a violation the method returns before contacting the facade, so no reload happens
        // either.
        if (!policyCheckResult.isValid()) { // potentially policy violation -> stop changing the password
            return PasswordChangeResult.policyViolated(policyCheckResult.getViolations());
        }

        // The old password is handed to the ldap together with the new one
        try {
            return PasswordChangeResult.changeResultOf(
                    ldap.changePassword(userId, oldPassword, newPassword, PasswordService.PasswordChangeContext.ENFORCED));
        } finally {
            reloadUser();
        }
    }

    private PasswordValidity toPasswordValidity(UserPasswordCheckResult checkResult) {
        PasswordValidity validityOnUser = userPasswordValidity();

        // Each flag is the OR of the facade's answer and the age-based answer from the user
        // entity, and an absent facade validity counts as false. Example: if the facade validity
        // is absent and the entity says a change is required, changeRequired is true, while
        // passwordExpired stays false unless either side reports it. Both dates come only from the
        // entity.
        return PasswordValidity.builder()
                .changeRequired(checkResult.validity().map(PasswordValidity::isChangeRequired).orElse(false)
                        || validityOnUser.isChangeRequired())  // complete via password age
                .passwordExpired(checkResult.validity().map(PasswordValidity::isPasswordExpired).orElse(false)
                        || validityOnUser.isPasswordExpired()) // complete via password age
                .allowedPasswordValidityDuration(allowedPasswordValidityDuration)
                .lastPasswordChange(validityOnUser.getLastPasswordChange())
                .nextEnforcedPasswordChange(validityOnUser.getNextEnforcedPasswordChange())
                .build();
    }

    private PasswordValidity userPasswordValidity() {
        return PasswordValidity.of(getUserOrFail(), allowedPasswordValidityDuration);
    }

    private void reloadUser() {
        this.user = ldap.findByIdentity(userId);
        // A principal reload is triggered on every refresh of the entity, keeping the two in step.
        userPrincipalService.reloadPrincipal();
    }

    @Override
    public PasswordPolicyCheckResult checkPolicy(Password password, UserPasswordPolicy policy) {
        // Checks only the new password, using the cached user and an IdentityPasswordHash as hash
        // function; throws ViolationException if the user is missing or is not a
        // PersistentUserWithPassword.
        return policy.checkPolicy(PolicyCheckArguments.builder()
                                                      .password(password)
                                                      .user(getUserOrFail())
                                                      .hashFunction(new IdentityPasswordHash())
                                                      .build());
    }

    /**
     * Same as the public variant but also passes the old password, which the policy check in
     * changePassword uses.
     */
    private PasswordPolicyCheckResult checkPolicy(Password oldPassword, Password password, UserPasswordPolicy policy) {
        return policy.checkPolicy(PolicyCheckArguments.builder()
                                                      .oldPassword(oldPassword).password(password)
                                                      .user(getUserOrFail())
                                                      .hashFunction(new IdentityPasswordHash())
                                                      .build());
    }

    @Override
    public boolean save() {
        // Writes the cached entity back; the result is always true, so failures surface only as
        // exceptions from the user lookup or from update.
        ldap.update(getUserOrFail());
        return true;
    }

    private PersistentUserWithPassword getUserOrFail() {
        failIfUserMissing();

        PersistentUser persistentUser = user.get();
        // Policy checks and validity reading need PersistentUserWithPassword, so any other entity
        // type aborts with a ViolationException naming both types.
        if (!(persistentUser instanceof PersistentUserWithPassword)) {
            throw new ViolationException(String.format("The user must be of type %s, but was %s",
                    PersistentUserWithPassword.class.getSimpleName(), persistentUser.getClass().getSimpleName()));
        }
        return (PersistentUserWithPassword)persistentUser;
    }

    private void failIfUserMissing() {
        if (user.isEmpty()) {
            throw new ViolationException(String.format("Cannot proceed because a user with ID '%s' does not exist", userId.id()));
        }
    }
}
