/*
 * Holds the stored state of one user account in mutable fields: name, a role set, free-form
 * context data, authentication-method settings, lock and validity flags, login counters and
 * timestamps, self-registration and global-session details. Most members are plain accessors. The
 * real logic is in four places: role handling keyed by role name, the login bookkeeping in
 * successfullyLoggedIn and updateLoginStatistics, the comma-joined list of next authentication
 * methods, and the mapping between the invalid flag plus validity dates and a UserValidity value.
 * Per-method failed-login counts are kept as an object and converted to and from a JSON string
 * through FailedLoginsByAuthMethodSerialization.
 */
package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsByAuthMethod;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidityPeriod;
import com.taldezo.iam.core.misc.persistency.failedlogins.FailedLoginsByAuthMethodSerialization;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Simple Java Bean implementation of a persistent user with very limited logic.<br>
 */
public class SimplePersistentUser implements PersistentUser {

    private String name;

    /**
     * Built by rolesFrom as a LinkedHashSet, so iteration keeps insertion order. The field is
     * final and every role method changes this one set in place, and getRoles returns a read-only
     * view of it, so readers see later changes.
     */
    private final Set<Role> roles;

    /**
     * Arbitrary key/value pairs. The single-entry methods reject null keys, while a HashMap still
     * accepts null values.
     */
    private final Map<String, Object> contextData = new HashMap<>();

    private String authMethod;
    /**
     * May hold several method names joined by commas; see setMultipleNextAuthMethods and
     * getMultipleNextAuthMethods.
     */
    private String nextAuthMethod;
    private Date authMigrationDate;

    private boolean locked;
    private String lockReason;
    private Date lockDate;
    /**
     * Stores the inverse of the "user enabled" part of UserValidity. validFrom and validTo are
     * passed to UserValidityPeriod.create as they are, nulls included.
     */
    private boolean invalidFlag;
    private @Nullable Date validFrom;
    private @Nullable Date validTo;

    /**
     * Counts failures since the latest successful login; successfullyLoggedIn copies it into
     * failedLoginsBeforeLatestSuccessfulLogin and then sets it back to zero.
     */
    private int failedLogins;
    private int failedLoginsBeforeLatestSuccessfulLogin;
    /**
     * Starts empty and is replaced wholesale by setFailedTokenCounts or setFailedLoginsById.
     * getAllFailedLogins and getFailedLoginsById return this same object, so changes made through
     * either one change this user.
     */
    private FailedLoginsByAuthMethod failedLoginsById = new FailedLoginsByAuthMethod();
    private int totalLogins;
    private @Nullable Date latestSuccessfulLogin;
    private @Nullable Date latestLoginAttempt;
    private @Nullable Date secondLatestSuccessfulLogin;
    private @Nullable Date firstLogin;

    private int unlockAttempts;
    private Date latestUnlockAttempt;

    private boolean selfRegistered;
    private @Nullable Date selfRegistrationDate;
    private int channelVerificationResends;
    private boolean secretQuestionsEnabled;
    private @Nullable String lastKnownGlobalSessionID;
    private @Nullable Date lastGlobalSessionIDUpdate;

    public SimplePersistentUser(String name, @Nullable String[] roleNames) {
        // A null array counts as no roles; rolesFrom copies the names into a new set either way.
        this(name, roleNames == null ? Collections.emptyList() : Arrays.asList(roleNames));
    }

    public SimplePersistentUser(final String name, final Collection<String> roleNames) {
        // Both arguments must be non-null, otherwise Preconditions throws IllegalArgumentException
        // before any field is set.
        Preconditions.checkArgument(name != null, "name null");
        Preconditions.checkArgument(roleNames != null, "roleNames null");
        this.name = name;
        this.roles = rolesFrom(roleNames);
    }

    /**
     * Trims each name and drops null, empty and whitespace-only names, because trimToNull turns
     * them into null. It parses the rest with Role.parseRole and collects them into an
     * insertion-ordered set. For example, [" admin ", "  ", null] yields one role parsed from
     * "admin". Entries collapse only when the parsed Role objects are equal.
     */
    private static Set<Role> rolesFrom(Collection<String> roles) {
        return roles.stream()
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(Role::parseRole)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void setName(String name) {
        Preconditions.checkArgument(name != null, "name null");
        this.name = name;
    }

    @Override
    public Set<Role> getRoles() {
        return Collections.unmodifiableSet(roles);
    }

    public boolean hasRoleWithName(String roleName) {
        // Matches on the role name only, with case-sensitive String.equals.
        return roles.stream().anyMatch(role -> role.getRoleName().equals(roleName));
    }

    @Override
    public boolean addRole(Role role) {
        // Plain set insertion: returns false when an equal Role is already present. Unlike
        // setRole, it leaves other roles with the same name in place.
        return roles.add(role);
    }

    /**
     * Replaces every role carrying this role's name with the given one and reports whether the
     * set's contents changed. The snapshot is taken before removal so the comparison sees the old
     * state. For example, re-setting an identical role removes it and adds it back, the sets
     * compare equal, and the method returns false, although the role now sits last in iteration
     * order.
     */
    public boolean setRole(Role role) {
        Set<Role> oldRoles = Set.copyOf(roles);
        removeRoleByName(role.getRoleName());
        roles.add(role);
        return !oldRoles.equals(roles);
    }

    public boolean removeRoleByName(String roleName) {
        return roles.removeIf(role -> role.getRoleName().equals(roleName));
    }

    public void clearRoles() {
        roles.clear();
    }

    @Override
    public Map<String, Object> getContextData() {
        // Read-only view, not a copy; later puts and removes show through it.
        return Collections.unmodifiableMap(contextData);
    }

    @Override
    public void setLocked() {
        // Sets only the flag; lockReason and lockDate keep their previous values.
        setLocked(true);
    }

    @Override
    public boolean getInvalidFlag() {
        return invalidFlag;
    }

    @Override
    public void setInvalidFlag(boolean isInvalid) {
        invalidFlag = isInvalid;
    }

    public FailedLoginsByAuthMethod getAllFailedLogins() {
        return failedLoginsById;
    }

    @Override
    public void resetFailedLogins() {
        this.failedLogins = 0;
    }

    @Override
    public void increaseFailedLogins() {
        // Called once per failed attempt; there is no upper cap on the counter.
        this.failedLogins++;
    }

    public void setFailedLogins(int failedLogins) {
        // A negative value makes Validate.isTrue throw IllegalArgumentException; zero is allowed.
        Validate.isTrue(failedLogins >= 0, "number of failed logins negative");
        this.failedLogins = failedLogins;
    }

    @Override
    public void setFailedLoginsBeforeLatestSuccessfulLogin(int amount) {
        Validate.isTrue(amount >= 0, "number of failed logins before latest successful login negative");
        this.failedLoginsBeforeLatestSuccessfulLogin = amount;
    }

    @Override
    public void setTotalLogins(int logins) {
        Validate.isTrue(logins >= 0, "number of total logins negative");
        this.totalLogins = logins;
    }

    public void increaseUnlockAttempts() {
        this.unlockAttempts++;
    }

    public void resetUnlockAttempts() {
        this.unlockAttempts = 0;
    }

    @Override
    public void putContextDataValue(String nameArg, Object value) {
        Objects.requireNonNull(nameArg, "name null");
        contextData.put(nameArg, value);
    }

    @Override
    public Object getContextDataValue(String key) {
        Objects.requireNonNull(key, "key null");
        return contextData.get(key);
    }

    @Override
    public void putAllContextData(Map<String, Object> newContextData) {
        // Copies all entries and overwrites values for keys that already exist. A null map makes
        // HashMap.putAll throw NullPointerException.
        contextData.putAll(newContextData);
    }

    public void clearContextData() {
        contextData.clear();
    }

    @Nullable
    public Object removeContextDataEntry(String key) {
        Objects.requireNonNull(key, "key is null");
        return contextData.remove(key);
    }

    @Override
    public String toString() {
        // Covers every field except unlockAttempts, latestUnlockAttempt and
        // channelVerificationResends. Only the validity dates get the compact timestamp format;
        // the other dates print through Date.toString. The failed counts are serialized to JSON on
        // every call.
        return MoreObjects.toStringHelper(this)
                .add("username", getName())
                .add("roles", roles)
                .add("auth-method", authMethod)
                .add("next-auth-method", nextAuthMethod)
                .add("auth-migration-date", authMigrationDate)
                .add("locked", locked)
                .add("locked-reason", lockReason)
                .add("locked-date", lockDate)
                .add("invalid-flag", invalidFlag)
                .add("valid-from", formatDateyyyyMMddHHmmss(validFrom))
                .add("valid-to", formatDateyyyyMMddHHmmss(validTo))
                .add("failed-logins", failedLogins)
                .add("failed-logins-before-latest-successful-login", failedLoginsBeforeLatestSuccessfulLogin)
                .add("failed-token-counts",
                        FailedLoginsByAuthMethodSerialization.failedLoginsToJsonString(failedLoginsById))
                .add("total-logins", totalLogins)
                .add("latest-successful-login", latestSuccessfulLogin)
                .add("latest-login-attempt", latestLoginAttempt)
                .add("second-latest-successful-login", secondLatestSuccessfulLogin)
                .add("first-login", firstLogin)
                .add("self-registered", selfRegistered)
                .add("self-registration-date", selfRegistrationDate)
                .add("last-airlock-gsid-update", lastGlobalSessionIDUpdate)
                .add("last-known-airlock-gsid", lastKnownGlobalSessionID)
                .add("secret-questions-enabled", secretQuestionsEnabled)
                .add("context-data", contextData)
                .toString();
    }

    private String formatDateyyyyMMddHHmmss(Date date) {
        // Renders a 14-digit string from year down to seconds in the JVM default time zone, and
        // returns null for a null date so the helper prints "null". FastDateFormat.getInstance
        // hands back a shared thread-safe formatter, so creating it per call is cheap.
        return date == null ? null : FastDateFormat.getInstance("yyyyMMddHHmmss").format(date);
    }

    /**
     * Null or empty clears the field to null; otherwise the names are joined with commas in the
     * set's iteration order, so {"otp","sms"} becomes "otp,sms". Names must not contain commas, or
     * reading them back splits them into extra entries.
     */
    public void setMultipleNextAuthMethods(Set<String> authMethods) {
        if (authMethods == null || authMethods.isEmpty()) {
            setNextAuthMethod(null);
        } else {
            setNextAuthMethod(StringUtils.join(authMethods, ','));
        }
    }

    public List<String> getMultipleNextAuthMethods() {
        // Blank or null yields an immutable empty list. Otherwise the value is split on commas;
        // StringUtils.split drops empty tokens, so "otp,,sms" gives [otp, sms], and surrounding
        // spaces are kept. The result is a fixed-size list.
        if (StringUtils.isBlank(getNextAuthMethod())) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(StringUtils.split(getNextAuthMethod(), ','));
        }
    }

    @Override
    public UserValidity getUserValidity() {
        // Builds a fresh value on each call, with enabled being the negation of invalidFlag.
        return UserValidity.create(!invalidFlag, UserValidityPeriod.create(validFrom, validTo));
    }

    /**
     * Inverse of getUserValidity; userValidity itself must be non-null. A null period clears both
     * dates.
     */
    public void setUserValidity(final UserValidity userValidity) {
        setInvalidFlag(!userValidity.isUserEnabled());
        final UserValidityPeriod userValidityPeriod = userValidity.getUserValidityPeriod();
        setValidFrom(userValidityPeriod == null ? null : userValidityPeriod.getBeginDate());
        setValidTo(userValidityPeriod == null ? null : userValidityPeriod.getEndDate());
    }

    public void enableSecretQuestions() {
        this.secretQuestionsEnabled = true;
    }

    public void disableSecretQuestions() {
        this.secretQuestionsEnabled = false;
    }

    @Override
    public void successfullyLoggedIn(Date time) {
        updateLoginStatistics(time);
        setFailedLoginsBeforeLatestSuccessfulLogin(getFailedLogins());
        resetFailedLogins();
    }

    /**
     * Leaves the failed-login counters alone, so it can also be called by itself. The previous
     * latest success is shifted into the second-latest slot before being overwritten: with latest
     * at T1, a call with T2 leaves second-latest at T1 and latest at T2. firstLogin is only set
     * while it is still null.
     */
    public void updateLoginStatistics(Date time) {
        setLatestLoginAttempt(time);

        setSecondLatestSuccessfulLogin(getLatestSuccessfulLogin());
        setLatestSuccessfulLogin(time);

        if (getFirstLogin() == null) {
            setFirstLogin(time);
        }

        // Goes through the validating setter, so the count stays non-negative.
        setTotalLogins(getTotalLogins() + 1);
    }

    @Override
    public String getFailedTokenCounts() {
        // Serializes the current object on every call; the string is not cached.
        return FailedLoginsByAuthMethodSerialization.failedLoginsToJsonString(failedLoginsById);
    }

    @Override
    public void setFailedTokenCounts(String failedLoginsJson) {
        // Replaces the whole object with the parsed result instead of merging into the existing
        // counts.
        this.failedLoginsById = FailedLoginsByAuthMethodSerialization.failedLoginsFromJsonString(failedLoginsJson);
    }

    @SuppressFBWarnings(justification = "generated code")
    public FailedLoginsByAuthMethod getFailedLoginsById() {
        return failedLoginsById;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String getName() {
        return name;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String getAuthMethod() {
        return authMethod;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String getNextAuthMethod() {
        return nextAuthMethod;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public Date getAuthMigrationDate() {
        return authMigrationDate;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public boolean isLocked() {
        return locked;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String getLockReason() {
        return lockReason;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public Date getLockDate() {
        return lockDate;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public Date getValidFrom() {
        return validFrom;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public Date getValidTo() {
        return validTo;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public int getFailedLogins() {
        return failedLogins;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public int getFailedLoginsBeforeLatestSuccessfulLogin() {
        return failedLoginsBeforeLatestSuccessfulLogin;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public int getTotalLogins() {
        return totalLogins;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public Date getLatestSuccessfulLogin() {
        return latestSuccessfulLogin;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public Date getLatestLoginAttempt() {
        return latestLoginAttempt;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public Date getSecondLatestSuccessfulLogin() {
        return secondLatestSuccessfulLogin;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public Date getFirstLogin() {
        return firstLogin;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public int getUnlockAttempts() {
        return unlockAttempts;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public Date getLatestUnlockAttempt() {
        return latestUnlockAttempt;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public boolean isSelfRegistered() {
        return selfRegistered;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public Date getSelfRegistrationDate() {
        return selfRegistrationDate;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public int getChannelVerificationResends() {
        return channelVerificationResends;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public boolean isSecretQuestionsEnabled() {
        return secretQuestionsEnabled;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public String getLastKnownGlobalSessionID() {
        return lastKnownGlobalSessionID;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Nullable
    @Override
    public Date getLastGlobalSessionIDUpdate() {
        return lastGlobalSessionIDUpdate;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setFailedLoginsById(FailedLoginsByAuthMethod failedLoginsById) {
        // Stores the given reference as is.
        this.failedLoginsById = failedLoginsById;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setNextAuthMethod(String nextAuthMethod) {
        this.nextAuthMethod = nextAuthMethod;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setAuthMigrationDate(Date authMigrationDate) {
        this.authMigrationDate = authMigrationDate;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLocked(boolean locked) {
        // Changes only the flag; the reason and date are set separately.
        this.locked = locked;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLockReason(String lockReason) {
        this.lockReason = lockReason;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLockDate(Date lockDate) {
        this.lockDate = lockDate;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setValidFrom(@Nullable Date validFrom) {
        this.validFrom = validFrom;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setValidTo(@Nullable Date validTo) {
        this.validTo = validTo;
    }

    /**
     * Use with caution and only wisely. After calling this method {@link #getFailedLoginsBeforeLatestSuccessfulLogin()}
     * should be set as well and rather {@link #successfullyLoggedIn(Date)} be used.
     */
    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLatestSuccessfulLogin(@Nullable Date latestSuccessfulLogin) {
        this.latestSuccessfulLogin = latestSuccessfulLogin;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLatestLoginAttempt(@Nullable Date latestLoginAttempt) {
        this.latestLoginAttempt = latestLoginAttempt;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setSecondLatestSuccessfulLogin(@Nullable Date secondLatestSuccessfulLogin) {
        this.secondLatestSuccessfulLogin = secondLatestSuccessfulLogin;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setFirstLogin(@Nullable Date firstLogin) {
        this.firstLogin = firstLogin;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setUnlockAttempts(int unlockAttempts) {
        this.unlockAttempts = unlockAttempts;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLatestUnlockAttempt(Date latestUnlockAttempt) {
        this.latestUnlockAttempt = latestUnlockAttempt;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setSelfRegistered(boolean selfRegistered) {
        this.selfRegistered = selfRegistered;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setSelfRegistrationDate(@Nullable Date selfRegistrationDate) {
        this.selfRegistrationDate = selfRegistrationDate;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setChannelVerificationResends(int channelVerificationResends) {
        this.channelVerificationResends = channelVerificationResends;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setSecretQuestionsEnabled(boolean secretQuestionsEnabled) {
        this.secretQuestionsEnabled = secretQuestionsEnabled;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLastKnownGlobalSessionID(@Nullable String lastKnownGlobalSessionID) {
        this.lastKnownGlobalSessionID = lastKnownGlobalSessionID;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public void setLastGlobalSessionIDUpdate(@Nullable Date lastGlobalSessionIDUpdate) {
        this.lastGlobalSessionIDUpdate = lastGlobalSessionIDUpdate;
    }

}
