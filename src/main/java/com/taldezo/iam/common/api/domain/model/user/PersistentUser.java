package com.taldezo.iam.common.api.domain.model.user;

import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsByAuthMethod;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <br>
 * A user entity with basic data structure and lifecycle methods.<br>
 * Values in the map {@link #getContextData()} may be of any type.<br><br>
 */
public interface PersistentUser {

    String getName();

    /**
     * Get the set of user roles.
     */
    Set<Role> getRoles();

    boolean hasRoleWithName(String name);

    boolean addRole(Role role);

    boolean setRole(Role role);

    boolean removeRoleByName(String name);

    void clearRoles();

    String getAuthMethod();

    void setAuthMethod(String authMethod);

    @Nullable String getNextAuthMethod();

    /**
     * Set the next auth method.
     *
     * @param nextAuthMethod null to clear
     */
    void setNextAuthMethod(@Nullable String nextAuthMethod);

    /**
     * Accepts a Set while the getter returns a List, and this interface fixes no order between
     * them.
     */
    void setMultipleNextAuthMethods(Set<String> nextAuthMethods);

    List<String> getMultipleNextAuthMethods();

    @Nullable Date getAuthMigrationDate();

    /**
     * Set a new auth migration timestamp.
     *
     * @param dateTime null to clear, otherwise typically the current time
     */
    void setAuthMigrationDate(@Nullable Date dateTime);

    boolean isLocked();

    void setLocked();

    void setLocked(boolean locked);

    void setLastGlobalSessionIDUpdate(@Nullable Date newTimestamp);

    @Nullable Date getLastGlobalSessionIDUpdate();

    void setLastKnownGlobalSessionID(@Nullable String sessionId);

    @Nullable
    String getLastKnownGlobalSessionID();

    /**
     * Lock reason and lock date may be read as null, but their setters are not declared to accept
     * null.
     */
    @Nullable String getLockReason();

    void setLockReason(String lockReason);

    @Nullable Date getLockDate();

    void setLockDate(Date lockDate);

    void setInvalidFlag(boolean invalidFlag);

    boolean getInvalidFlag();

    @Nullable Date getValidTo();

    void setValidTo(Date expiredDate);

    @Nullable Date getValidFrom();

    void setValidFrom(Date validFrom);

    /**
     * Has no setter here and changes only through increaseFailedLogins and resetFailedLogins.
     */
    int getFailedLogins();

    /**
     * Resets the failed logins counter to 0.
     */
    void resetFailedLogins();

    /**
     * Increases the failed logins counter by 1.
     */
    void increaseFailedLogins();

    /**
     * All failed token counts are held in one string. Its format is defined by the implementation,
     * not by this interface.
     */
    String getFailedTokenCounts();

    void setFailedTokenCounts(String failedTokenCounts);

    /**
     * Kept apart from getFailedLogins and has its own setter, so resetting the live counter does
     * not touch it.
     */
    int getFailedLoginsBeforeLatestSuccessfulLogin();

    void setFailedLoginsBeforeLatestSuccessfulLogin(int failedLogins);

    int getTotalLogins();

    void setTotalLogins(int totalLogins);

    @Nullable Date getLatestSuccessfulLogin();

    void setLatestSuccessfulLogin(Date latestSuccessfulLogin);

    @Nullable Date getSecondLatestSuccessfulLogin();

    void setSecondLatestSuccessfulLogin(Date date);

    @Nullable Date getLatestLoginAttempt();

    void setLatestLoginAttempt(Date latestLoginAttempt);

    @Nullable Date getFirstLogin();

    void setFirstLogin(Date firstLogin);

    /**
     * Unlike failed logins, unlock attempts also have a direct setter next to increase and reset.
     */
    int getUnlockAttempts();

    void increaseUnlockAttempts();

    /**
     * Resets the unlock attempts counter to 0.
     */
    void resetUnlockAttempts();

    void setUnlockAttempts(int failedUnlockAttempts);

    void setLatestUnlockAttempt(Date latestUnlockAttempt);

    Date getLatestUnlockAttempt();

    void setSelfRegistered(boolean selfRegistered);

    void setSelfRegistrationDate(Date date);

    boolean isSelfRegistered();

    @Nullable
    Date getSelfRegistrationDate();

    /**
     * Null values are allowed, and values may be of any type, so readers of getContextDataValue
     * must check and cast.
     */
    void putContextDataValue(String key, @Nullable Object value);

    void putAllContextData(Map<String, Object> contextData);

    @Nullable
    Object getContextDataValue(String key);

    void clearContextData();

    @Nullable
    Object removeContextDataEntry(String key);

    Map<String, Object> getContextData();

    UserValidity getUserValidity();

    void setUserValidity(UserValidity userValidity);

    boolean isSecretQuestionsEnabled();

    void setSecretQuestionsEnabled(boolean value);

    void enableSecretQuestions();

    void disableSecretQuestions();

    /**
     * Request to perform the necessary actions for a successful login.
     *
     * @param loginDate the login date to use
     */
    void successfullyLoggedIn(Date loginDate);

    /**
     * Request to update the user statistics after a login attempt.
     */
    void updateLoginStatistics(Date loginDate);

    void setChannelVerificationResends(int channelVerificationResends);

    int getChannelVerificationResends();

    /**
     * Failed logins grouped per auth method, kept apart from the single counter of
     * getFailedLogins.
     */
    FailedLoginsByAuthMethod getAllFailedLogins();

}
