package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The configuration interface of the LDAP user persister service.
 *
 */
public interface LdapUserPersisterConfig {
    
    /**
     * Tries to extract roles from the role attribute of the user LDAP entry. Each role value is matched by each regex
     * pattern in the given list. The first matching regex will be used to extract the role name. The assignment of
     * the role to a single application will be done independently on each extracted role. The regex pattern must have
     * at least one capturing group "role" to select the role name from the standard LDAP role attribute value. The
     * LDAP attribute "memberOf" is the commonly used attribute to assign groups in LDAP that can represent application
     * specific roles or groups. Applications may filter or rename roles from the user role attribute through the
     * configuration of the application. If no filter expression matches any role in the user entry, the characters
     * before the last comma "," will be removed from the role and the filter expression will be tried again.
     * Both the default and the special value are tried if the special attribute is set for the user.
     *
     * @return the regex pattern to extract roles from the role attribute value
     */
    List<Pattern> getRoleFilters();
    
    /**
     * @return the special date format pattern for LDAP attributes that do not hold the typical LDAP date format
     */
    String getSpecialDateTimePattern();
    
    /**
     * @return the names of read-only LDAP attributes
     */
    List<String> getReadOnlyAttributes();
    
    /**
     * @return true: implicitly parse/format special LDAP dates in local time zone; false: with UTC time zone
     */
    boolean isSpecialDateTimePatternUseLocalTimezone();
    
    /**
     * @return listeners that wants to be notified about user changes (CRUD)
     */
    List<UserChangeEventListener> getUserChangeEventListeners();
    
    /**
     * @return the connection pool
     */
    PoolingLDAPInterface getConnectionPool();
    
    /**
     * @return the list of configured contexts to search in, never null; must contain at least one context when search method is generic
     */
    List<LdapSearchContext> getSearchContexts();
    
    /**
     * Gets the static role values of this provider instance that are added to each user returned by this provider.
     * <p>
     * If this ends with '=', each user entry should contain a role attribute of which the value will be re-used
     * to form the role. Additionally, 'rolesAttribute' must be set in this case.
     *
     * @return the static roles that will be returned for each user, cannot be null but can be empty
     */
    List<String> getStaticRoles();
    
    /**
     * @return the DN to update LDAP entries, or null to use search result DN
     */
    String getUpdateDnTemplate();
    
    /**
     * Gets the name of the attribute to be used as recommended authentication method at next login.
     *
     * @return the name of the attribute holding the name of the recommended authentication method at next login, or null
     */
    String getNextAuthMethodAttribute();
    
    /**
     * Gets the name of the attribute to be used as current authentication method(s).
     *
     * @return the name of the attribute holding the name of the current authentication method(s), or null
     */
    String getAuthMethodAttribute();
    
    /**
     * @return the default authentication method returned by this implementation, if the recommended
     *         authentication method at next login (AuthMetUserProperty.NEXT_AUTH_METHOD_TYPE) is not set; can be null
     */
    String getDefaultAuthMethod();
    
    /**
     * @return the default authentication method returned by this implementation, if the current authentication method
     *         (AuthMetUserProperty.AUTH_METHODS_TYPE) is not set; can be null
     */
    String getDefaultNextAuthMethod();
    
    /**
     * Special values like the string representation of boolean, integer or long can be configured here.
     *
     * @return access to a small subset of the addData possibilities of the LDAP API.
     */
    List<LdapAttribute> getAdditionalInsertData();
    
    /**
     * Gets the LDAP attribute containing the timestamp of the user store change that triggered the auth-method migration for the user.
     *
     * @return the attribute name, or null
     */
    String getAuthMigrationDateAttribute();
    
    /**
     * Gets the name of the attribute to hold number of consecutive, failed login counts.
     *
     * @return the attribute name for failed consecutive logins, or null
     */
    String getFailedLoginAttribute();
    
    /**
     * Gets the name of the attribute to hold the date of the last failed login attempt before (!) the latest successful login.
     *
     * @return the attribute name for failed login attempt timestamp before the latest successful login, or null
     */
    String getFailedLoginBeforeLatestSuccessfulLoginAttribute();
    
    /**
     * Gets the name of the attribute for the total number of failed tokens. Keeps track of all tokens ever issued.
     *
     * @return the attribute name for the failed tokens count, or null
     */
    String getFailedTokenCountsAttribute();
    
    /**
     * Gets the name of the attribute to hold number of all logins ever.
     *
     * @return the attribute name for total logins count, or null
     */
    String getTotalLoginsAttribute();
    
    /**
     * Gets the name of the attribute that contains the count of unlock attempts for challenge response unlock.
     *
     * @return the attribute name for unlock attempts count, or null
     */
    String getUnlockAttemptsAttribute();
    
    /**
     * Gets the name of the attribute that contains the self-registered flag.
     *
     * @return the attribute name for self-registered flag
     */
    String getSelfRegisteredAttribute();
    
    /**
     * @return the name of the date attribute that should hold the date of account self registration, if selfRegisteredAttribute is set too
     */
    String getSelfRegistrationDateAttribute();
    
    /**
     * @return the name of the attribute used for counting the number of confirmation mail/SMS resends, or null
     */
    String getChannelVerificationResendsAttribute();
    
    /**
     * @return the attribute name used to persist previous persistent last GSID value
     */
    String getLastGSIDDateAttribute();
    
    /**
     * @return the attribute name under which the last persistent GSID value is stored for persistence
     */
    String getLastGSIDValueAttribute();
    
    /**
     * Gets the name of the attribute to use store whether secret questions are enabled for the user.
     *
     * @return the attribute name for this value, or null
     */
    String getSecretQuestionsEnabledAttribute();
    
    /**
     * Returns true if this provider instance should support the 'Active Directory locked' flag mentioned in the context data API. It is based on
     * locked attribute and lock data attribute specified in this configuration. Has no effect when these attribute names are not set.
     *
     * @return true to support reading/setting the special 'AD locked' semantics of 'locked' attribute and 'lock date' attribute
     */
    boolean isActiveDirectoryLockedFlagSupported();
    
    /**
     * Returns the name of the attribute used for locking users.
     *
     * @return the attribute for locking users, or null
     */
    String getLockedAttribute();
    
    /**
     * Returns the name of the attribute used for storing a locking reason of users.
     * This attribute may also contain a first slot with a recoverAttribute value in brackets. (not needed for SAP)
     *
     * @return the attribute for locking reason, or null
     */
    String getLockReasonAttribute();
    
    /**
     * Returns the name of the attribute used for storing a locking timestamp of users.
     *
     * @return the name of the date attribute that records the time when account locking occurred, or null
     */
    String getLockDateAttribute();
    
    /**
     * Returns true if this provider instance should support the 'Active Directory disabled' flag mentioned in the context data API. It is based on
     * valid attribute specified in this configuration. Has no effect when these attribute names are not set.
     *
     * @return true to support reading/setting the special 'AD disabled' semantics of 'valid' attribute
     */
    boolean isActiveDirectoryDisabledFlagSupported();
    
    /**
     * Returns the name of the Boolean attribute used to store the disabled state of an entry.
     *
     * @return the name of the Boolean attribute storing the valid state of a user, or null
     */
    String getValidAttribute();
    
    /**
     * Gets the name of the attribute holding the not-valid-before date.
     */
    String getNotValidBeforeAttribute();
    
    /**
     * Gets the name of the attribute holding the not-valid-after date.
     */
    String getNotValidAfterAttribute();
    
    /**
     * Returns true if this provider instance should support the 'Active Directory enforced password change' flag mentioned in the context data API.
     * It is based on forcePasswordChange attribute specified in this configuration. Has no effect when this attribute name is not set.
     *
     * @return true to support reading/setting the special 'AD enforce password change' semantics of 'forcePasswordChange' attribute
     */
    boolean isActiveDirectoryEnforcePasswordChangeFlagSupported();
    
    /**
     * Returns the name of the attribute used to store whether the password must be changed when the user logs in on the next time.
     *
     * @return the name of the Boolean attribute for this value, or null
     */
    String getForcePasswordChangeAttribute();
    
    /**
     * Returns the name of the attribute used to store whether the user must request a password in order to be able to login.
     *
     * @return the name of the Boolean attribute for this value, or null
     */
    String getOrderPasswordAttribute();
    
    /**
     * Returns the name of the attribute used to store the last user who has initiated a password order.
     *
     * @return the name of the attribute holding the last user who has initiated a password order, or null
     */
    String getPasswordOrderUserAttribute();
    
    /**
     * Returns the name of the attribute used to store date / timestamp when a password order was issued.
     *
     * @return the name of the date attribute that stores date / timestamp for password orders, or null
     */
    String getPasswordOrderDateAttribute();
    
    /**
     * Returns the name of the attribute used to store date / timestamp when the current password was requested.
     *
     * @return the name of the date attribute that stores date / timestamp of current password request, or null
     */
    String getPasswordGenerationDateAttribute();
    
    /**
     * Returns the name of the attribute used to store date / timestamp when the current password was delivered to the user.
     *
     * @return the name of the date attribute that stores the date when the password was delivered to the user, or null
     */
    String getPasswordDeliveryDateAttribute();
    
    /**
     * Returns the name of the attribute used to store date / timestamp when the last password change was finished.<br>
     * To get next enforced password change date in N days (e.g. 90), you can use getNextEnforcedPasswordChangeDateAttribute() in CURRENT_DATE mode
     * relative to the 'latestPasswordChange' attribute, if the update trigger performs the required inheritance.<br>
     * Example: latestPasswordChange=${!serverEnvironment!NOW!}, nextEnforcedPasswordChange=${!context:latestPasswordChange![90DAYS]}.PT0S
     *
     * @return the name of the date attribute that stores the date / timestamp when the last password change was finished, or null
     * @see #getNextEnforcedPasswordChangeDateAttribute()
     */
    String getLatestPasswordChangeDateAttribute();
    
    /**
     * Returns the name of the attribute used to store date / timestamp of time when the password will be enforced to be changed.
     *
     * @return the name of the date attribute that stores the date when the next password change is enforced, or null
     */
    String getNextEnforcedPasswordChangeDateAttribute();
    
    /**
     * Returns the name of the attribute used to store number of consecutive failed password resets.
     * If set, it will be incremented in disableUser(=false) and reset to zero in changePassword().
     *
     * @return the name of the attribute storing number of consecutive failed password resets, or null
     */
    String getFailedPasswordResetsAttribute();
    
    /**
     * Gets the name of the attribute that should store the timestamp of the last login attempts.
     *
     * @return name of the date attribute holding the last login attempts, or null
     */
    String getLatestLoginAttemptAttribute();
    
    /**
     * Gets the name of the attribute that should store the timestamp of the last successful login.
     *
     * @return name of the date attribute holding the last successful login, or null
     */
    String getLatestSuccessfulLoginAttribute();
    
    /**
     * Gets the name of the attribute that should store the timestamp of the second last successful login.
     *
     * @return name of the date attribute holding the second last successful login, or null
     */
    String getSecondLatestSuccessfulLoginAttribute();
    
    /**
     * Gets the name of the attribute that should store the timestamp of the first login.
     *
     * @return name of the date attribute holding the first login, or null
     */
    String getFirstLoginAttribute();
    
    /**
     * Gets the name of the attribute that stores timestamp of the latest unlock attempt via one of the password/token recovery flows.
     *
     * @return name of the date attribute holding the last unlock attempt, or null
     */
    String getLatestUnlockAttemptAttribute();
    
    /**
     * Gets the name of the password attribute to be persisted when the password flags are saved.
     *
     * @return the name of the password attribute, or null
     */
    String getPasswordAttributeForPersister();
    
    /**
     * Returns whether the original password form LDAP is string or a binary.
     *
     * @return true: password in LDAP is a string; false: password is in LDAP binary
     */
    boolean isPasswordAttributeIsString();
    
    /**
     * Returns whether the password handling is AD-like or LDAP-compliant.<br>
     * AD-like password handling means:  after password reset, check for userAccountControl and
     * delete it if it has value NORMAL_ACCOUNT (512) or until reboot (66048)....<br>
     * The AD-like password handling is only necessary when a connection to AD is used with simple bind.
     *
     * @return true: AD-like password handling; false: LDAP-compliant password handling
     */
    boolean isAdLikePasswordHandling();
    
    /**
     * Gets whether the 'objectGuid' attribute is added as context data
     * if present in the user entry.
     *
     * @return true:  add this attribute if present in the user entry
     *         false: don't add this attribute to the context data
     */
    boolean isObjectGuidAddedToContextData();
    
    /**
     * Gets whether the 'mS-DS-ConsistencyGuid' attribute is added as context data
     * if present in the user entry.
     *
     * @return true:  add this attribute if present in the user entry
     *         false: don't add this attribute to the context data
     */
    boolean isImmutableIdAddedToContextData();
    
    /**
     * Gets the name of the user attribute that holds the roles assigned to the user/group.
     * The value is parsed with each configured regex to accept/extract role in the role filter list.
     *
     * @return the role attribute name, or null
     */
    String getRolesAttribute();
    
    /**
     * @return the names of the LDAP attributes read into the context data of each user
     */
    List<String> getContextDataAttributes();
    
    /**
     * Returns a DN to be used to create a new user. It may use the {userId} placeholder. If it is not set, no
     * new user in the LDAP connected by this service can be created.
     *
     * @return DN template for user creation, or null
     */
    String getInsertDnTemplate();
    
    /**
     * Returns a list of all objectClasses that should be added when the user is created.
     *
     * @return list of additional object classes
     */
    List<String> getInsertObjectClasses();
    
    /**
     * @return the search attribute name holding user ids
     */
    String getUseridAttribute();
    
    /**
     * @return size of LDAP search result pages for the iterator
     */
    int getSearchResultPageSize();
    
    /**
     * @return flag whether to suppress substring search methods in the UI/REST
     */
    boolean isSuppressSubstringSearch();
    
    /**
     * @return true to always query flat role attribute, even if nested search is active (default=false)
     */
    boolean isRolesNestedResolutionTopOnly();
    
    /**
     * Gets the search filter for counting users.
     * <ul>
     * <li>If not set, users will be counted by reading all users from LDAP (may be very inefficient).
     * </ul>
     */
    LdapSearchFilter getUserCountSearchFilter();
    
    /**
     * @return depth how many levels should be resolved for nested roles in AD
     */
    int getRolesNestedResolutionDepth();
    
    /**
     * @return relative DN name of the role attribute for getting the role itself
     */
    String getRolesAttributeRdn();
    
    /**
     * Returns a list of all credential attributes with a delivery time stamp therein. The list is used to extract the delivery time stamps from the
     * 'other' credentials. It must not contain attributes for the credential that is currently active.
     *
     * @return the names of the LDAP attributes that contain the delivery timestamps of the 'other' credentials, not null
     */
    List<String> getOtherCredentialsDeliveryTimestampAttributes();
    
    /**
     * If set, read the user DN into a context data attribute.
     */
    String getUserDNContextDataAttribute();
    
    /**
     * Gets the base DN under which roles should be resolved.
     * May contain ${userId} placeholder. This may be useful to get the roles from the user entry, or additional roles
     * that are not maintained in a role attribute of the user entry.
     */
    String getRolesSearchBase();
    
    /**
     * Gets the LDAP search level. Used for role search.
     */
    LdapSearchContext.SearchLevel getRolesSearchLevel();
    
    /**
     * Gets the search attribute. Used for role search.
     */
    String getRolesSearchAttribute();
    
    /**
     * Gets the LDAP search filter for resolving roles.
     */
    String getRolesSearchFilter();
    
    /**
     * @return a filter for iterating all users, may be used to add additional filter constraints; filter ignored when null
     */
    LdapSearchFilter getIteratorSearchFilter();
    
    /**
     * Gets the filter to search user(s) by ID.
     * The actual user id placeholder is "!USERID!" instead of the legacy "<USERID>".
     * But more importantly, the filter value must always be the escaped user id (see LdapUtils.escapeRDN()),
     * to avoid injection of illegal filter characters.
     * By default, if nothing else is configured, it's define as "(uid=" + LdapUtils.escapeRDN("!USERID!") + ")".
     */
    LdapSearchFilter getSearchFilterWithUserIdToken();
    
    /**
     * @return the user attribute in role entries used for role updates, or null
     */
    @Nullable
    String getUserAttributeInRolesForRoleUpdate();
    
    /**
     * If set, write the roles edited in the Backoffice in the configured user attribute with the given key/value to the configured role object.
     *
     * @return the role object attribute name and key/value for the coupling in the format "attr=value"
     */
    @Nullable
    String getRolesAttributeInUserForRoleUpdate();
    
    /**
     * @return the role edit mode
     */
    RoleEditMode getRoleEditMode();
    
    
    /**
     * Defines how the user's roles are edited in the Backoffice.
     */
    enum RoleEditMode {
        /**
         * User roles are read-only. For example, they could be defined in the directory itself, and the
         * Backoffice cannot modify them anyway.
         */
        READ_ONLY,
        /**
         * User roles should be updated in the Backoffice. Depending on the implementation, this could
         * require additional configuration like {@link #getUserAttributeInRolesForRoleUpdate()}.
         */
        USER_ROLES,
        /**
         * Only additional roles should be updated in the Backoffice.
         * For example, they could define roles that are only wanted in this repository like employee
         * status or business agreements. They are combined with roles that are stored and read
         * in the directory.
         */
        ADDITIONAL_ROLES
    }
    
}
