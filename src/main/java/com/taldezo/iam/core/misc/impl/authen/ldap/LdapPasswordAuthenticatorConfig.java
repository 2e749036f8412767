package com.taldezo.iam.core.misc.impl.authen.ldap;

import com.taldezo.iam.core.misc.authen.ldap.LdapAuthenticationFailureMapper;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Configuration for LDAP password authentication.
 */

public interface LdapPasswordAuthenticatorConfig {

    String getBindDnTemplate();

    PoolingLDAPInterface getConnectionPool();

    List<String> getStaticRoles();

    LdapSearchFilter getSearchFilter();

    String getSearchAttrName();

    List<LdapSearchContext> getSearchContexts();

    Pattern getUsernameConversionPattern();

    String getUsernameConversionReplacement();

    /**
     * Mappers such as GenericLdapAuthenticationFailureMapper return null, or
     * DetailedFailure.UNKNOWN, for messages that none of their configured snippets match.
     */
    List<LdapAuthenticationFailureMapper> getLdapFailureMappers();

    /**
     * Check password policies (here Microsoft Active directory) for user-initiated modification of the password.
     * Supported for Microsoft Active Directory only.
     *
     * @return checkPasswordPoliciesForUserInitiatedModification
     */
    boolean isActiveDirectoryCheckPasswordPoliciesForUserInitiatedModification();

    /**
     * Names the attribute written by the standard LDAP modify operation, which is the path taken
     * when usePasswordModifyExtendedOperation returns false.
     */
    String getPasswordAttribute();

    /**
     * For Active Directory servers, encode password with UTF-16. Specifies whether a plain text password
     * can be encoded in a specific format.
     */
    boolean isActiveDirectoryPasswordEncoding();

    /**
     * For Active Directory servers, value for userAccountControl attribute.
     */
    int getActiveDirectoryAccountControlOnReset();

    /**
     * For Active Directory servers, unlocking of locked user accounts.
     */
    boolean isActiveDirectoryUnlockUserOnReset();

    boolean isActiveDirectoryResetPwdLastSetForUserInitiatedModification();

    int getConstraintViolationResultCode();

    /**
     * Identify if password modification has to be performed using
     * <ul>
     * <li>Either the "password-modify-extended-operation" LDAP operation (i.e. return true)</li>
     * <li>Or the "update the password LDAP attribute using standard LDAP modify operation" (i.e return false).</li>
     * </ul>
     *
     * @return true if using "password-modify-extended-operation",
     * false if using "update the password LDAP attribute using standard LDAP modify operation".
     */
    boolean usePasswordModifyExtendedOperation();
}
