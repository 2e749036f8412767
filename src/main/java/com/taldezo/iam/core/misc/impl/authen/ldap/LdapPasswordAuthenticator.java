/*
 * Configures an LDAP-backed password authenticator and password service as a plugin, then hands
 * every authentication and password operation to a separate service object. The framework fills
 * the private fields through the no-argument constructor, or a caller uses the generated builder.
 * The two static validators check the raw configuration before activation. After activation this
 * instance builds the service and passes itself in as the LdapPasswordAuthenticatorConfig, and the
 * service reads its settings through the getters below. Because the service field is only assigned
 * in afterConfigActivation, each method that forwards to the service throws a NullPointerException
 * if called before activation, while the getters and authPluginClassContextValue work at any time.
 */
package com.taldezo.iam.core.misc.impl.authen.ldap;

import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.ldap.LdapAuthenticationFailureMapper;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.persistency.ldap.LdapPersisterBase;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.validator.RegexValidator;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * <p>
 * Authenticator (and PasswordService plugin) checking (and setting) passwords against an LDAP directory
 * (also Microsoft Active Directory).
 * <p>
 * The plug-in uses a "technical" LDAP user to bind to
 * the directory and search the user to check the password for. If the user can be found, a bind operation using the
 * user's distinguished name (DN) and password is performed. If the bind operation succeeds, the password is considered
 * to be correct.
 * </p>
 * <p>
 * <p>
 * The plugin may distinguish different types of authentication failures (e.g. "password wrong", "password change
 * enforced") by looking at the error message returned by the LDAP directory. To use this feature, specify the
 * corresponding configuration properties defining error message patterns (see list of LdapFailureMappers config
 * property...). The default authentication failure (i.e. if no pattern is defined or none matches) is PASSWORD_WRONG.
 * </p>
 * <p>
 * This plug-in does only check the password and does not consider other user attributes, such as locked-flags or forced
 * password change flags. To do this, use the 'LdapUserPersister' together with the
 * 'PasswordServicePasswordAuthenticator'.
 * </p>
 * <p>
 * Because each password check is independent, this plug-in does not need authentication sessions.
 * </p>
 * <p>
 * <p>
 * This plugin also implements the PasswordService extension point, i.e. it can be used to reset or change a password in
 * an LDAP directory.<br />
 * If doing so, you must specify the password attribute name (property password-attribute).<br />
 * Note that most LDAP directories require to connect using SSL (LDAPS) if setting passwords.
 * If using a Microsoft Active Airectory as LDAP server, set the following properties:
 * <ul>
 * <li>
 * Set {@code Password Attribute} to {@code UnicodePwd}.
 * </li>
 * <li>
 * Set {@code Active Directory Password Encoding} to {@code TRUE}. This will tell this plug-in
 * that it has to deal with an MSAD and therefore set the password slightly different.
 * (It encodes the new password specially for MSAD.)
 * </li>
 * </ul>
 * </p>
 * <p>
 * <p>
 * The plugin writes the canonical class name description of this plugin to the context data container. The class name
 * is stored under the key {@code authPluginClassName }. A short description of this authentication method is stored
 * under the key {@code authMethodShortDesc }. This information may be used by callers.
 * </p>
 */
@Plugin(
        displayName = "LDAP Password Authenticator",
        description = "Authenticator (and PasswordService plugin) checking (and setting) passwords against an LDAP directory " +
                "(also Microsoft Active Directory).<p> " +
                "The plug-in uses a \"technical\" LDAP user to bind to the directory and search the user to check the " +
                "password for. If the user can be found, a bind operation using the user's distinguished name (DN) " +
                "and password is performed. If the bind operation succeeds, the password is considered to be correct." +
                " </p>   <p>   " +
                "The plugin may distinguish different types of authentication failures (e.g. \"password wrong\", " +
                "\"password change enforced\") by looking at the error message returned by the LDAP directory. " +
                "To use this feature, specify the corresponding configuration properties defining error message " +
                "patterns (see list of LdapFailureMappers config property...). The default authentication failure" +
                " (i.e. if no pattern is defined or none matches) is PASSWORD_WRONG.</p>   <p>   " +
                "This plug-in does only check the password and does not consider other user attributes, " +
                "such as locked-flags or forced password change flags. To do this, use the " +
                "<class>LdapUserPersister</class> together with the <class>PasswordServicePasswordAuthenticator" +
                "</class>.</p>   <p>" +
                " Because each password check is independent, this plug-in does not need authentication sessions." +
                "</p><p>" +
                "This plugin also implements the PasswordService extension point, i.e. it can be used to reset or change a " +
                "password in an LDAP directory." + "<br/>" +
                "If doing so, you must specify the password attribute name (property password-attribute)." + "<br/>" +
                "Note that most LDAP directories require to connect using SSL (LDAPS) if setting passwords. If using a " +
                "Microsoft Active Airectory as LDAP server, set the following properties:" +
                "<ul>" +
                "   <li>" +
                "     Set <code>Password Attribute</code> to <code>UnicodePwd</code>." +
                "   </li>" +
                "   <li>" +
                "     Set <code>Active Directory Password Encoding</code> to <code>TRUE</code>. This will tell this plug-in" +
                "     that it has to deal with an MSAD and therefore set the password slightly different." +
                "     (It encodes the new password specially for MSAD.)" +
                "   </li>" +
                " </ul>" + " </p><p>" +
                "The plugin writes the canonical class name description of this plugin to the context data container. " +
                "The class name is stored under the key <code>authPluginClassName " +
                "</code>. A short description of this authentication method is stored under the key <code>" +
                "authMethodShortDesc </code>. " +
                "This information may be used by callers.</p>")
@Groups(groupSequence = {
        "Basic Settings",
        LdapPasswordAuthenticator.USER_TREE_SETTINGS,
        LdapPasswordAuthenticator.ACTIVE_DIRECTORY_SETTINGS,
        "Security Settings",
        "Advanced Settings"},
        openGroups = {
                "Basic Settings",
                LdapPasswordAuthenticator.USER_TREE_SETTINGS
        })
@NoArgsConstructor
@Setter(AccessLevel.NONE)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class LdapPasswordAuthenticator extends LdapPersisterBase implements Authenticator, PasswordService,
        LdapPasswordAuthenticatorConfig {

    // Group title shared by the class-level Groups annotation and the GroupProperty annotations on
    // the fields. Both refer to this constant, so renaming the title keeps the group sequence, the
    // open groups and the field assignments in step, whereas the other group titles are repeated
    // string literals that must match exactly.
    @PackagePrivate
    final static String USER_TREE_SETTINGS = "User Tree Settings";
    // Group title for the activeDirectory* settings; it is listed in the group sequence but not
    // among openGroups, unlike the basic and user tree groups.
    @PackagePrivate
    final static String ACTIVE_DIRECTORY_SETTINGS = "Active Directory Settings";

    // Marked required (optional = false); the service reads it through getConnectionPool, which
    // returns the stored object unchanged.
    @PluginProperty(
            optional = false,
            description = "The settings used to talk to the LDAP directory " +
                    "(or active directory).")
    @GroupProperty(groupIdentifier = "Basic Settings")
    PoolingLDAPInterface connectionPool;

    // Marked required with at least one element; per its description the contexts are used in list
    // order, so reordering the list changes which tree is searched first.
    @PluginListProperty(
            minElements = 1,
            optional = false,
            description = "Defines a list of search contexts (search trees with search levels) to use when looking for " +
                    "users. The search contexts are used in the defined order.")
    @GroupProperty(groupIdentifier = USER_TREE_SETTINGS)
    List<LdapSearchContext> searchContexts;

    // Optional DN template with a ${userId} placeholder; when it is left empty the getter returns
    // null, and the property description says the user is then searched first instead.
    @StringProperty(
            optional = true,
            exampleValues = {"uid=${userId},dc=users,dc=test.com"},
            description = "The DN (distinguished name) used to bind to the LDAP. Use <code>${userId}</code> for the " +
                    "username variable. Binding to the LDAP using this DN " +
                    "is done for both password checking and changing. " +
                    "If this property is empty, the user is first searched.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    String bindDnTemplate;

    // Optional extra filter, null when unset; per its description it is combined by a logical and
    // with the filter on the Username Attribute, so it can only narrow the set of users found,
    // never widen it.
    @PluginProperty(
            optional = true,
            displayName = "Additional Search Filter",
            description = "The additional LDAP search filter expression used when searching the user to check the " +
                    "password for. This filter is <b>automatically combined</b> (by a logical and) with a username " +
                    "filter based on the Username Attribute name. <p>The format and interpretation of filter follows " +
                    "RFC 2254.</p>")
    @GroupProperty(groupIdentifier = USER_TREE_SETTINGS)
    LdapSearchFilter searchFilter;

    // Required name of the attribute the username is matched against; the suggested values are
    // only offered as choices.
    @StringProperty(
            optional = false,
            displayName = "Username Attribute",
            suggestedValues = {"cn", "sAMAccountName", "userPrincipalName", "uid"},
            description = "The name of the attribute to match the user name against when looking for the user data. ")
    @GroupProperty(groupIdentifier = "Basic Settings")
    String searchAttrName;

    // Optional, case-insensitive pattern whose group feeds the replacement below; the pair is
    // checked together by validateUsernameTransformationPattern.
    @RegexProperty(
            optional = true,
            exampleValues = {"(.*)", "user\\.(.*)"},
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
            description = "<p>Regular expression pattern containing a group (a region embraced by parentheses) that can be used" +
                    " in conjunction with property \"Username Conversion Replacement\" in order to transform the " +
                    "username before it is used for searching the user in the directory. If the username does not" +
                    " match the pattern at all, no transformation is performed.</p>" +
                    "<p>Example: The pattern \"(.*)\" and the replacement pattern \"user.$1\" will transform the username" +
                    " \"jdoe\" to \"user.jdoe\" before it is used in the directory.</p>" +
                    "<p>Example: The pattern \"user\\.(.*)\" and the replacement pattern \"$1\" will transform the username" +
                    " \"user.jdoe\" to \"jdoe\" before it is used in the directory.</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    Pattern usernameConversionPattern;

    private static final String USERNAME_CONVERSION_PATTERN_NAME = "Username Conversion Pattern";
    // Field name handed to the regex validator so it can read this property from the raw
    // configuration; it spells the field name exactly, so renaming the field has to be mirrored
    // here.
    private static final String USERNAME_CONVERSION_PATTERN_FIELD = "usernameConversionPattern";

    // Only meaningful together with usernameConversionPattern; null when unset, which the getter
    // passes on unchanged.
    @StringProperty(
            optional = true,
            displayName = "Username Conversion Replacement",
            exampleValues = {"user.$1", "$1"},
            description = "The replacement string used in conjunction with property \"Username Conversion Pattern\"" +
                    " in order to transform the username. The token \"$1\" is used to reference the string matching " +
                    "the group in the pattern. See property \"Username Conversion Pattern\" for examples.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    String usernameConversionReplacement;

    private static final String USERNAME_CONVERSION_REPLACEMENT_NAME = "Username Conversion Replacement";
    // Field name used by the regex validator for the replacement, kept in step with the field name
    // like USERNAME_CONVERSION_PATTERN_FIELD.
    private static final String USERNAME_CONVERSION_REPLACEMENT_FIELD = "usernameConversionReplacement";

    // Optional, so the list can be null or empty; the getter returns it as stored and the service
    // decides how the mappers are applied.
    @PluginListProperty(
            optional = true,
            description = "A list of plugins mapping ldap failure messages " +
                    "(exception message returned by the LDAP directory in case of bind failures) " +
                    "to authentication result types.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    List<LdapAuthenticationFailureMapper> ldapFailureMappers;

    // Optional role names handed out through getStaticRoles; null when not configured.
    @StringListProperty(
            optional = true,
            description = "List of roles granted to authenticated users.",
            exampleElements = {"admin", "employee", "customer"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    List<String> staticRoles;

    // Attribute written when setting a password; optional here, but the description calls it
    // required for change and reset, and validatePasswordModifyExtendedOperationCombination
    // rejects a non-blank value once the extended operation is enabled.
    @StringProperty(
            optional = true,
            description = "The LDAP attribute which holds the password. " +
                    "<p>Note: This is <b>required</b> if the plugin is used for setting or changing " +
                    "passwords.</p>",
            suggestedValues = {"password", "userPassword", "unicodePwd"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    String passwordAttribute;

    // Field name used both to read the effective value and to look up the display name shown in
    // the conflict message.
    private static final String PASSWORD_ATTRIBUTE_FIELD = "passwordAttribute";

    // Selects the special password encoding for writes; defaults to false and, per its
    // description, only matters when setting or changing passwords, not for the bind check.
    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            description = "Optional flag telling the plug-in that is has to deal with a Microsoft Active Directory " +
                    "(MSAD). " +
                    "Set this property to <code>TRUE</code> when using an active directory." +
                    "<p>Note: This is only used if the plugin is used for setting or changing passwords.</p>")
    @GroupProperty(groupIdentifier = ACTIVE_DIRECTORY_SETTINGS)
    boolean activeDirectoryPasswordEncoding;

    // Defaults to false; when true, the description says a password change also clears lockoutTime
    // so the account is unlocked.
    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            description = "If set to TRUE a password change will also unlock the user on Active Directory by resetting the lockoutTime.")
    @GroupProperty(groupIdentifier = ACTIVE_DIRECTORY_SETTINGS)
    boolean activeDirectoryUnlockUserOnReset;

    // Value written to userAccountControl on reset; the description reserves the default -1 for
    // leaving the attribute untouched, while examples such as 2 and 512 are values to write.
    @IntegerProperty(
            optional = true,
            defaultValue = -1,
            description = "Optional flag telling the plug-in that it should set the MSAD attribute userAccountControl to " +
                    "the given value on reset. A value of -1 means that the userAccountControl attribute is not changed.",
            exampleValues = {-1, 2, 512})
    @GroupProperty(groupIdentifier = ACTIVE_DIRECTORY_SETTINGS)
    int activeDirectoryAccountControlOnReset;

    // The only activeDirectory* flag that defaults to true; when on, server-side policy checks
    // such as password history apply to user-initiated changes and resets.
    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            description = "If set to TRUE the Active Directory server side password policy checks are enabled if the user" +
                    " resets or changes his password." +
                    " This is useful to enforce advanced Active Directory server-side policies like password histories.")
    @GroupProperty(groupIdentifier = ACTIVE_DIRECTORY_SETTINGS)
    boolean activeDirectoryCheckPasswordPoliciesForUserInitiatedModification;

    // Defaults to false; when true, pwdLastSet is set to the current time on a user-initiated
    // change or reset.
    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            description = "Optional flag telling the plug-in that it should reset the MSAD attribute pwdLastSet to the " +
                    "current time when the user resets or changes his password.")
    @GroupProperty(groupIdentifier = ACTIVE_DIRECTORY_SETTINGS)
    boolean activeDirectoryResetPwdLastSetForUserInitiatedModification;

    // An LDAP result code to treat as a password constraint violation; the default -1 lies outside
    // the range of LDAP result codes, and 53 is the offered example.
    @IntegerProperty(
            optional = true,
            defaultValue = -1,
            description = "Optional LDAP result code value that should be treated as password constraint violation.",
            exampleValues = 53
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    int constraintViolationResultCode;

    // Switches password writes from a modify request to the Password Modify extended operation;
    // exposed through usePasswordModifyExtendedOperation rather than an is-prefixed getter.
    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            description = "If enabled, an 'LDAP Password Modify Extended Operation'" +
                    " is used instead of a modify request to change or reset a user password." +
                    " Please refer to RFC-3062 for further information.",
            displayName = "Use Password Modify Extended Operation")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    boolean passwordModifyExtendedOperation;

    // Field name read by the combination validator and attached to its exception, so both
    // conflicting properties are named.
    private static final String PASSWORD_MODIFY_EXTENDED_OPERATION_FIELD = "passwordModifyExtendedOperation";

    // All-arguments constructor behind the generated builder; it only stores values and does not
    // create the service, so a built instance still needs afterConfigActivation before its
    // authentication and password methods work. Any primitive the builder is not given arrives as
    // the Java default rather than the annotation default, so activeDirectoryAccountControlOnReset
    // and constraintViolationResultCode become 0 instead of -1, and
    // activeDirectoryCheckPasswordPoliciesForUserInitiatedModification becomes false instead of
    // true.
    @Builder
    public LdapPasswordAuthenticator(PoolingLDAPInterface connectionPool, List<LdapSearchContext> searchContexts,
                                     String bindDnTemplate, LdapSearchFilter searchFilter, String searchAttrName,
                                     Pattern usernameConversionPattern, String usernameConversionReplacement,
                                     List<LdapAuthenticationFailureMapper> ldapFailureMappers, List<String> staticRoles,
                                     String passwordAttribute, boolean activeDirectoryPasswordEncoding,
                                     boolean activeDirectoryUnlockUserOnReset,
                                     int activeDirectoryAccountControlOnReset,
                                     boolean activeDirectoryCheckPasswordPoliciesForUserInitiatedModification,
                                     boolean activeDirectoryResetPwdLastSetForUserInitiatedModification,
                                     int constraintViolationResultCode,
                                     boolean passwordModifyExtendedOperation) {
        this.connectionPool = connectionPool;
        this.searchContexts = searchContexts;
        this.bindDnTemplate = bindDnTemplate;
        this.searchFilter = searchFilter;
        this.searchAttrName = searchAttrName;
        this.usernameConversionPattern = usernameConversionPattern;
        this.usernameConversionReplacement = usernameConversionReplacement;
        this.ldapFailureMappers = ldapFailureMappers;
        this.staticRoles = staticRoles;
        this.passwordAttribute = passwordAttribute;
        this.activeDirectoryPasswordEncoding = activeDirectoryPasswordEncoding;
        this.activeDirectoryUnlockUserOnReset = activeDirectoryUnlockUserOnReset;
        this.activeDirectoryAccountControlOnReset = activeDirectoryAccountControlOnReset;
        this.activeDirectoryCheckPasswordPoliciesForUserInitiatedModification = activeDirectoryCheckPasswordPoliciesForUserInitiatedModification;
        this.activeDirectoryResetPwdLastSetForUserInitiatedModification = activeDirectoryResetPwdLastSetForUserInitiatedModification;
        this.constraintViolationResultCode = constraintViolationResultCode;
        this.passwordModifyExtendedOperation = passwordModifyExtendedOperation;
    }

    /**
     * Validates the username conversion pattern together with its replacement.
     */
    @ConfigurationValidator
    static void validateUsernameTransformationPattern(PluginConfiguration config, ConfigurationEnvironment env,
                                                      ConfigurationContext context,
                                                      Environment validationEnvironment) throws ConfigurationException {
        // Delegates to the shared regex validator, naming the two properties by their field names
        // so it can read and check the pattern and its replacement as a pair from the raw
        // configuration.
        RegexValidator.validateRegexWithReplacement(config, env, context, USERNAME_CONVERSION_PATTERN_FIELD,
                USERNAME_CONVERSION_REPLACEMENT_FIELD);
    }

    /**
     * A password modify extended operation combined with a password attribute doesn't make any sense. In this case the
     * password attribute would be ignored.
     * Therefore, we do not allow this combination.
     */
    @ConfigurationValidator
    static void validatePasswordModifyExtendedOperationCombination(PluginConfiguration config,
                                                                   ConfigurationEnvironment env,
                                                                   ConfigurationContext context,
                                                                   Environment validationEnvironment) throws ConfigurationException {
        // Reads the effective flag resolved for this environment and context; the method is static
        // and runs before activation, so there are no instance fields to read.
        boolean usePasswordModifyExtendedOperation = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
                PASSWORD_MODIFY_EXTENDED_OPERATION_FIELD, env, context);
        // With the flag off there is nothing to conflict with, so any password attribute is
        // accepted.
        if (usePasswordModifyExtendedOperation) {
            String passwordAttribute = StringPropertyValueReader.effectiveStringConfigValue(config,
                    PASSWORD_ATTRIBUTE_FIELD, env, context);
            // Blank covers null, empty and whitespace-only values, so "  " passes, while
            // "userPassword" together with the enabled flag is rejected.
            if (StringUtils.isNotBlank(passwordAttribute)) {
                // The message uses the display names of both properties, and both field names are
                // attached so the error can be tied to each of them.
                throw new PropertyConfigurationException(config, env, context,
                        String.format("The property \"%s\" cannot be configured if also property \"%s\" is enabled since the " +
                                        "password attribute will be ignored on a extended password operation.",
                                PropertyDisplayNameReader.propertyDisplayName(config, PASSWORD_ATTRIBUTE_FIELD),
                                PropertyDisplayNameReader.propertyDisplayName(config, PASSWORD_MODIFY_EXTENDED_OPERATION_FIELD)),
                        PASSWORD_ATTRIBUTE_FIELD, PASSWORD_MODIFY_EXTENDED_OPERATION_FIELD);
            }
        }
    }

    /**
     * Actual operations (all methods from interface) are delegated to the service class.
     */
    private LdapPasswordAuthenticatorService service;

    // Factory for the service that passes this instance as its configuration; protected so a
    // subclass can supply a different service. It returns a new object on every call, so only the
    // one stored by afterConfigActivation is used by the forwarding methods.
    protected LdapPasswordAuthenticatorService getService() {
        return new LdapPasswordAuthenticatorService(this);
    }

    // Runs once the configuration is active; each run replaces the stored service with a fresh one
    // built from the current field values.
    @AfterConfigActivation
    void afterConfigActivation() {
        // The service must exist before updateConfig is called on it; only after both steps do the
        // forwarding methods below have an object to call.
        service = getService();
        // Called right after creation, once per activation, so the new service picks up the
        // configuration before any request reaches it.
        service.updateConfig();
    }

    // The getters expose the injected fields unchanged to the service through
    // LdapPasswordAuthenticatorConfig, and none of them depends on the service, so they work
    // before activation.
    @Override
    public PoolingLDAPInterface getConnectionPool() {
        return connectionPool;
    }

    @Override
    public List<LdapSearchContext> getSearchContexts() {
        return searchContexts;
    }

    // Null when no template is configured, so callers have to handle that case.
    @Nullable
    @Override
    public String getBindDnTemplate() {
        return bindDnTemplate;
    }

    @Nullable
    @Override
    public LdapSearchFilter getSearchFilter() {
        return searchFilter;
    }

    @Override
    public String getSearchAttrName() {
        return searchAttrName;
    }

    // Null when no pattern is set, in which case no username conversion is configured.
    @Nullable
    @Override
    public Pattern getUsernameConversionPattern() {
        return usernameConversionPattern;
    }

    // Null when unset; only used together with the pattern.
    @Nullable
    @Override
    public String getUsernameConversionReplacement() {
        return usernameConversionReplacement;
    }

    // Can be null or empty because the property is optional.
    @Override
    public List<LdapAuthenticationFailureMapper> getLdapFailureMappers() {
        return ldapFailureMappers;
    }

    @Override
    public List<String> getStaticRoles() {
        return staticRoles;
    }

    // Null when unset, which is also the state the combination validator requires when the
    // extended operation is on.
    @Nullable
    @Override
    public String getPasswordAttribute() {
        return passwordAttribute;
    }

    @Override
    public boolean isActiveDirectoryPasswordEncoding() {
        return activeDirectoryPasswordEncoding;
    }

    @Override
    public boolean isActiveDirectoryUnlockUserOnReset() {
        return activeDirectoryUnlockUserOnReset;
    }

    // Returns the raw value including the -1 sentinel; the service interprets it.
    @Override
    public int getActiveDirectoryAccountControlOnReset() {
        return activeDirectoryAccountControlOnReset;
    }

    @Override
    public boolean isActiveDirectoryCheckPasswordPoliciesForUserInitiatedModification() {
        return activeDirectoryCheckPasswordPoliciesForUserInitiatedModification;
    }

    @Override
    public boolean isActiveDirectoryResetPwdLastSetForUserInitiatedModification() {
        return activeDirectoryResetPwdLastSetForUserInitiatedModification;
    }

    // Returns -1 unless a code is configured, in which case the service receives it unchanged.
    @Override
    public int getConstraintViolationResultCode() {
        return constraintViolationResultCode;
    }

    // Forwarded to the service, so like the other forwarding methods it throws a
    // NullPointerException before activation.
    @Override
    public AuthenticationSession getAuthenticationSession() {
        return service.getAuthenticationSession();
    }

    // Session and credentials are passed through unchanged; failures reach the caller as
    // AuthenticatorException from the service.
    @Override
    public AuthenticationResult authenticate(AuthenticationSession session,
                                             Credential credentials) throws AuthenticatorException {
        return service.authenticate(session, credentials);
    }

    // Returns a fixed constant and does not touch the service, so it works even before activation.
    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        return LegacyAuthPluginContextValue.LDAP_PASSWORD_AUTHENTICATOR;
    }

    // Forwards all four arguments unchanged; the service reads the password-write settings through
    // the getters above.
    @Override
    public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword,
                                               PasswordService.PasswordChangeContext context)
            throws PasswordServiceException {
        return service.changePassword(userId, oldPassword, newPassword, context);
    }

    // Forwarded as a plain password check for the given user, with no authentication session
    // involved.
    @Override
    public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
        return service.checkPassword(userId, password);
    }

    // Forwarded reset; unlike a change, no old password is passed.
    @Override
    public PasswordResetResult resetPassword(String userId, String newPassword,
                                             PasswordService.PasswordResetContext context)
            throws PasswordServiceException {
        return service.resetPassword(userId, newPassword, context);
    }

    // The policy is handed only to the service stored at the moment of the call; a later
    // activation builds a new service, and this class does not pass the policy to it again.
    @Override
    public void setPasswordPolicy(PasswordPolicy policy) throws PasswordServiceException {
        service.setPasswordPolicy(policy);
    }

    // Plain accessor for passwordModifyExtendedOperation; its name differs from the is-prefixed
    // getters.
    @Override
    public boolean usePasswordModifyExtendedOperation() {
        return passwordModifyExtendedOperation;
    }
}
