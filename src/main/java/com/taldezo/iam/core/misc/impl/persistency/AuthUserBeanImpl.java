package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;
import com.taldezo.iam.core.domain.model.user.password.UserPassword;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

/**
 * Mutable user bean that adds password delivery, generation and order data to a user with a
 * password.
 */
public class AuthUserBeanImpl extends SimplePersistentUserWithPassword implements AuthUserBean {

    private Date passwordDeliveryDate;
    private Date[] otherCredentialsDeliveryDates;
    private Date passwordGenerationDate;

    private boolean passwordOrderFlag;
    private String passwordOrderUser;
    private Date passwordOrderDate;

    public AuthUserBeanImpl(String name, @Nullable String[] roleNames, @Nullable byte[] passwordHash) {
        super(name, roleNames, passwordHash);
    }

    @Override
    public Date getPasswordDeliveryDate() {
        return passwordDeliveryDate;
    }

    @Override
    public void setPasswordDeliveryDate(Date date) {
        this.passwordDeliveryDate = date;
    }

    @Override
    public Date[] getOtherCredentialsDeliveryDates() {
        return otherCredentialsDeliveryDates;
    }

    @Override
    public void setOtherCredentialsDeliveryDates(@Nullable Date[] dates) {
        // Stores a copy of the array, so later changes to the caller's array do not reach this
        // bean. The Date objects inside are still shared, and the getter returns the stored array
        // itself.
        this.otherCredentialsDeliveryDates = (dates == null) ? null : dates.clone();
    }

    @Override
    public Date getPasswordGenerationDate() {
        return passwordGenerationDate;
    }

    @Override
    public void setPasswordGenerationDate(Date date) {
        this.passwordGenerationDate = date;
    }

    @Override
    public boolean getOrderPasswordFlag() {
        return passwordOrderFlag;
    }

    @Override
    public void setOrderPasswordFlag(boolean value) {
        this.passwordOrderFlag = value;
    }

    @Override
    public boolean isPasswordChangeForced() {
        return passwordChangeForced();
    }

    @Override
    public void setGrantedRoleName(String roleName) {
        // Adds to the existing roles without clearing them, unlike setGrantedRoles.
        addRole(Role.parseRole(roleName));
    }

    @Override
    public void setGrantedRoles(Set<String> roleNames) {
        // A null set is rejected before clearing, so the existing roles stay intact in that case.
        // An empty set leaves the user with no roles. If parsing a role throws, the roles added
        // before it remain.
        if (roleNames == null) {
            throw new IllegalArgumentException("set of granted roles null");
        }
        clearRoles();
        roleNames.forEach(role -> addRole(Role.parseRole(role)));
    }

    @Override
    public void setPasswordChangeForced(boolean force) {
        forcePasswordChange(force);
    }

    /**
     * If the {@link PersistentUserWithPassword} instance provided as argument
     * implements {@link AuthUserBean}, this method returns the provided
     * argument.
     * <p>
     * Otherwise, a new instance of type {@link AuthUserBean} is created and its
     * name, roles and password hash values are set from the provided
     * {@link PersistentUserWithPassword} argument.
     *
     * @param user user to be converted &ndash; this argument must not be null
     *
     * @return the converted user; never null
     */
    public static AuthUserBean convert(PersistentUserWithPassword user) {
        // Returns the same instance, not a copy, so changes to the result also change the
        // argument. clone depends on this identity.
        if (user instanceof AuthUserBean) {
            return (AuthUserBean) user;
        }
        // Roles are passed as strings produced by Role.formatRole, because the constructor takes
        // role names.
        AuthUserBean authUser = new AuthUserBeanImpl(user.getName(), user.getRoles().stream().map(Role::formatRole).toList().toArray(String[]::new), user.getPasswordHash());
        copyPersistentUserWithPasswordData(user, authUser);
        return authUser;
    }

    /**
     * If the {@link PersistentUser} instance provided as argument
     * is a {@link PersistentUserWithPassword}, it is converted by
     * {@link #convert(PersistentUserWithPassword)}.
     * <p>
     * Otherwise, a new instance of type {@link AuthUserBean} without password
     * hash is created and its name and roles are set from the provided
     * {@link PersistentUser} argument.
     *
     * @param user user to be converted &ndash; this argument must not be null
     *
     * @return the converted user; never null
     */
    public static AuthUserBean convert(PersistentUser user) {
        if (user instanceof PersistentUserWithPassword) {
            return convert((PersistentUserWithPassword) user);
        }
        // A null hash gives a bean without a password.
        AuthUserBean authUser = new AuthUserBeanImpl(user.getName(), user.getRoles().stream().map(Role::formatRole).toList().toArray(String[]::new), null);
        copyPersistentUserData(user, authUser);
        return authUser;
    }

    /**
     * Clones an arbitrary instance of type {@link PersistentUser} into a new
     * instance of type {@link AuthUserBean}.
     *
     * @param user user whose values to copy &ndash; this argument might be
     *               null, which results in a null return value
     *
     * @return clone whose property values correspond to those of
     *         <code>user</code>; if <code>user</code> is null, null is
     *         returned
     */
    public static AuthUserBean clone(PersistentUser user) {
        if (user == null) {
            return null;
        }
        AuthUserBean converted = convert(user);

        // convert returns a different object only when it has built a new one, so that result is
        // already independent of user.
        if (converted != user) { // not an instance of AuthUserBean -> converted is already a new instance
            return converted;
        }
        // user is already an AuthUserBean, so a copy of it has to be created
        AuthUserBeanImpl authUser = new AuthUserBeanImpl(converted.getName(), converted.getRoles().stream().map(Role::formatRole).toList().toArray(String[]::new), converted.getPasswordHash());
        copyAuthUserBeanData(converted, authUser);
        return authUser;
    }

    // helper methods for property value copy ------------------------------------------------------

    /**
     * Copies the {@link PersistentUser} properties of one instance to another.
     */
    private static void copyPersistentUserData(PersistentUser from, AuthUserBean to) {
        // Context data entries are put one at a time, and the values themselves are not copied.
        from.getContextData().forEach(to::putContextDataValue);
        to.setLocked(from.isLocked());
        to.setLockReason(from.getLockReason());
        to.setLockDate(from.getLockDate());
        to.setInvalidFlag(from.getInvalidFlag());
        to.setValidFrom(from.getValidFrom());
        to.setValidTo(from.getValidTo());
        to.setFailedLogins(from.getFailedLogins());
        to.setFailedTokenCounts(from.getFailedTokenCounts());
        to.setLatestSuccessfulLogin(from.getLatestSuccessfulLogin());
        to.setLatestLoginAttempt(from.getLatestLoginAttempt());
        to.setAuthMethod(from.getAuthMethod());
        to.setNextAuthMethod(from.getNextAuthMethod());
        to.setAuthMigrationDate(from.getAuthMigrationDate());
        to.setFailedLoginsBeforeLatestSuccessfulLogin(from.getFailedLoginsBeforeLatestSuccessfulLogin());
        to.setTotalLogins(from.getTotalLogins());
        to.setSecondLatestSuccessfulLogin(from.getSecondLatestSuccessfulLogin());
        to.setFirstLogin(from.getFirstLogin());
        to.setSelfRegistered(from.isSelfRegistered());
        to.setSelfRegistrationDate(from.getSelfRegistrationDate());
        to.setUnlockAttempts(from.getUnlockAttempts());
        to.setLatestUnlockAttempt(from.getLatestUnlockAttempt());
        to.setLastGlobalSessionIDUpdate(from.getLastGlobalSessionIDUpdate());
        to.setLastKnownGlobalSessionID(from.getLastKnownGlobalSessionID());
        to.setChannelVerificationResends(from.getChannelVerificationResends());
        to.setSecretQuestionsEnabled(from.isSecretQuestionsEnabled());
    }

    /**
     * Copies the {@link PersistentUserWithPassword} properties of one instance to another.
     */
    private static void copyPersistentUserWithPasswordData(PersistentUserWithPassword from, AuthUserBean to) {
        copyPersistentUserData(from, to);
        to.setPasswordChangeForced(from.passwordChangeForced());
        to.setLatestPasswordChangeTimestamp(from.getLatestPasswordChangeTimestamp());
        to.setNextEnforcedPasswordChangeTimestamp(from.getNextEnforcedChangeTimestamp());
        to.setFailedPasswordResets(from.getFailedPasswordResets());
    }

    /**
     * Copies the {@link AuthUserBean} properties of one instance to another.
     */
    protected static void copyAuthUserBeanData(AuthUserBean from, AuthUserBean to) {
        // The user and password properties are copied first, then the order fields through their
        // setters. This keeps flag, user and date exactly as stored, even when the flag is false
        // but a user is set.
        copyPersistentUserWithPasswordData(from, to);
        to.setPasswordDeliveryDate(from.getPasswordDeliveryDate());
        Date[] credDeliveryDates = from.getOtherCredentialsDeliveryDates();
        // The array is copied, but the Date objects inside it remain shared with the source.
        to.setOtherCredentialsDeliveryDates((credDeliveryDates == null) ? null : Arrays.copyOf(credDeliveryDates, credDeliveryDates.length));
        to.setPasswordGenerationDate(from.getPasswordGenerationDate());
        to.setOrderPasswordFlag(from.getOrderPasswordFlag());
        to.setPasswordOrderUser(from.getPasswordOrderUser());
        to.setPasswordOrderDate(from.getPasswordOrderDate());
    }

    @Override
    public void deletePassword() {
        super.clearPasswordHash();
    }

    @Override
    public String getPasswordOrderUser() {
        return this.passwordOrderUser;
    }

    @Override
    public void setPasswordOrderUser(String passwordOrderUser) {
        this.passwordOrderUser = passwordOrderUser;
    }

    @Override
    public Date getPasswordOrderDate() {
        return passwordOrderDate;
    }

    @Override
    public void setPasswordOrderDate(Date passwordOrderDate) {
        this.passwordOrderDate = passwordOrderDate;
    }

    @Override
    public void orderNewPassword(String orderedBy) {
        this.passwordOrderFlag = true;
        this.passwordOrderUser = orderedBy;
        // The order is stamped with the current time.
        this.passwordOrderDate = new Date();
    }

    @Override
    public void resetPasswordOrder() {
        this.passwordOrderFlag = false;
        this.passwordOrderUser = null;
        this.passwordOrderDate = null;
    }

    @Override
    public void setPasswordOrder(PasswordOrder order) {
        // order must not be null. Its Instant is converted to a Date.
        this.passwordOrderFlag = true;
        this.passwordOrderUser = order.getIssuer();
        this.passwordOrderDate = Date.from(order.getDateOfOrder());
    }

    @Override
    public PasswordOrder getPasswordOrder() {
        // An order exists only when the flag is set and a date is present. A set flag with a null
        // date yields null.
        if (passwordOrderFlag && passwordOrderDate != null) {
            return PasswordOrder.builder()
                    .issuer(passwordOrderUser)
                    .dateOfOrder(passwordOrderDate.toInstant())
                    .build();
        } else {
            return null;
        }
    }

    @Override
    public UserPassword getUserPassword() {
        // The password view is assembled from the current fields on every call.
        return UserPassword.builder()
                .hash(this.getPasswordHash())
                .mostRecentChangeDate(getLatestPasswordChangeTimestamp())
                .mostRecentGenerationDate(passwordGenerationDate)
                .mostRecentDeliveryDate(passwordDeliveryDate)
                .order(getPasswordOrder())
                .changeEnforcement(getPasswordChangeEnforcement())
                .build();
    }

}
