/*
 * Turns an LDAP directory into an authenticator, password service, user and credential store,
 * license user counter and directory search source, all behind one plugin object. Settings live in
 * the annotated fields or come through the builder constructor. Static validators check rules that
 * span several properties. activate() then creates the LdapConnectorService, handing it this
 * object, and builds the two user search filters. Apart from a constant context marker, the
 * authentication, password, persister, credential, counting and directory methods forward to that
 * service, so activation must come before any of them. The many config getters return the fields,
 * fixed nulls or false, or small derived values.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.store.user.DeletingUserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.InsertingUserStoreProvider;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.infrastructure.store.user.ldap.LdapUserStore;
import com.taldezo.iam.core.infrastructure.store.user.ldap.proxy.DirectoryConnector;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.SideEffectFreePasswordChange;
import com.taldezo.iam.core.misc.authen.SideEffectFreePasswordCheck;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.ldap.LdapAuthenticationFailureMapper;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.framework.application.configuration.validator.RegexValidator;
import com.google.common.collect.Sets;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader.propertyDisplayName;
import static com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader.effectiveBooleanPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader.effectiveConfigEnum;
import static com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader.effectiveIntegerConfigValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader.effectiveStringListConfigValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;
import static com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer.pluginBuilder;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.join;

/**
 * There are two ways to build the class: the Lombok no-argument constructor, after which the
 * configuration fills the annotated fields, and the builder constructor further down. With the
 * builder, a value that is not passed keeps its Java default, not the property's declared default.
 * For example, updateLoginStatistics becomes false, so isDoNotUpdateUserStatistics() returns true,
 * rolesEditable becomes false, maximumWrongOldPasswords becomes 0 and
 * constraintViolationResultCode becomes 0 instead of -1. Neither way creates the service or the
 * search filters; only activate() does.
 */
@NoArgsConstructor
@Plugin(displayName = LdapConnector.DISPLAY_NAME,
        description = "" +
            "<p>Provides the following services by connecting to an LDAP directory (for MS Active Directory, please use the Active Directory Connector plugin):</p>" +
            "<p><b>Main Features</b>" +
            "<ul> <li>LDAP directory as user data repository (User Persister, User Iterator, Extended User Persister)</li>" +
            " <li>LDAP directory as password service (check password, reset password, change password)</li>" +
            " <li>LDAP directory as token storage for one user-related token (e.g. for mobile number)</li>" +
            "</ul></p>" +
            "<p><b>Requirements on Directory Schema</b>" +
            "<ul> <li>For using the basic features, users should have object class <code>inetOrgPerson</code>. More limited usage is possible with <code>organizationalPerson</code> and even <code>Person</code>.</li>" +
            " <li>All attribute names are configurable. Therefore custom schemas are supported as long as all user data is stored as attributes in one directory entry (except for roles/groups).</li>" +
            " <li>To use all features of this plugin, custom attributes are required. Please refer to the Airlock IAM documentation page \"What LDAP Directory Attributes does Airlock Login/IAM require?\" (then go to \"LDAP Attributes for User Data\").<br/>" +
            "For details about the meaning of an attribute, please refer to the corresponding attribute setting's help in this plugin.<br/>" +
            "Depending on the configured attributes, more or fewer features can be used.</li>" +
            " <li>User roles/groups can be read from the following:<ul>" +
            " <li>From a user attribute with one or more values (see \"Roles Attribute\"). RDNs can be extracted from DNs stored in this attribute. This set of roles can also be written.</li>" +
            " <li>Roles can be looked up in other directory trees (e.g. groups subtree) by configuring the corresponding query, search depth and filters.</li>" +
            " <li>Nested/hierarchical roles are supported.</li>" +
            "</ul></li>" +
            "</ul></p>" +
            "<p><b>How Users are found</b><br/>" +
            "For all operations (load, store user, check password, change password, etc.), this plugin first looks up the user entry in the directory " +
            "using the service account specified in the connection pool settings.<br/>" +
            "Multiple search trees can be specified in order to limit the search space (and therefore improve performance) when users are stored in multiple subtrees.</p>" +
            "<p><b>Reading / Writing Token/Credential Information</b><br/>" +
            "This plugin only provides very limited features for reading / writing token information: It only reads and writes a single attribute stored as user attribute (see \"Credential Data Attribute\").<br/>" +
            "It can be used for example to use the mobile phone number authentication token (for 2-factor authentication).<br/>" +
            "The plugin does not support token order flags, serial numbers, delivery dates, and alike. Please use an \"Ldap Credential Persister\" plugin for more features.</p>" +
            "<b>Differences to \"LDAP Password Authenticator\"</b><br/>" +
            "This plugin offers most features of the \"LDAP Password Authenticator\". " +
            "Whereas the \"LDAP Password Authenticator\" only checks or sets the password this plugin also considers user information such as:" +
            "<ul> <li>Locked flag</li>" +
            " <li>User validity attributes</li>" +
            " <li>Failed logins counter</li>" +
            " <li>Password change enforced flag</li>" +
            " <li>Password expiry date</li>" +
            " <li>etc.</li></ul>" +
            "The user information is also updated unless \"Update Login Statistics\" is disabled." +
            "<p><b>Read-only Attributes and Operational Attributes</b><br/>" +
            "In property \"Read-only Attributes\" attributes can be defined that are only read and never written by this plugin. " +
            "This works not only for context data attributes but for all attributes potentially written by this plugin.<br/>" +
            "This enables the plugin to read operational attributes and use them in authentication or password management: " +
            "some directories provide automatically updated operational attributes (e.g. latest password change) that may be read but not be written by LDAP clients. " +
            "They can be configured in the corresponding attribute settings and put in the list of read-only attributes.<br/>" +
            "<i>NOTE:</i> Some directories do not provide operational attributes to LDAP clients " +
            "and always return empty values when read using LDAP." +
            "</p>" +
            "<p><b>Limitation of Usage</b><br/>" +
            "Unlike the \"LDAP User Persister\", this plugin is not able to read the password hash from the directory. " +
            "It can therefore not be used with a custom schema where the password hash is computed in Airlock IAM and only stored (and read) by this plugin.</p>" +
            "<p><b>Note on using this plugin only for password checks</b><br/>When only using this plugin to check " +
            "the user's password, additional features like role lookup or context data retrieval may not work as expected." +
            "</p>" +
            "<p><b>Related Plugins</b><br/>" +
            "The following plugins are highly related to this one and offer " +
            "slightly more and different functions. In certain situations it may make sense to use a combination of them instead of using this plugin:" +
            "<ul> <li>LDAP User Persister</li>" +
            " <li>LDAP Credential Persister</li>" +
            " <li>LDAP Password Authenticator</li>" +
            "</ul></p>")
@Groups(
        groupSequence = {
                "Basic Settings",
                LdapConnector.ROLE_SETTINGS,
                "Context Data",
                LdapConnector.PASSWORD_SETTINGS,
                LdapConnector.LOCKING_SETTINGS,
                LdapConnector.ATTRIBUTE_SETTINGS,
                LdapConnector.INSERT_SETTINGS,
                "Advanced Settings"},
        openGroups = {"Basic Settings"})
@SuppressWarnings({"PMD.ExcessiveParameterList", "checkstyle:ParameterNumber"})
public class LdapConnector implements Authenticator, FirstAuthenticationStep,
        PasswordService,
        SideEffectFreePasswordCheck,
        SideEffectFreePasswordChange,
        ExtendedUserPersister,
        LicenseUserCounter,
        CredentialPersister,
        CredentialIterator,
        LdapConnectorConfig,
        UserStoreProvider,
        InsertingUserStoreProvider,
        DeletingUserStoreProvider,
        DirectoryConnector {

    // Group identifiers shared by the @Groups sequence and each @GroupProperty. The string value
    // is what ties a property to its group, so editing one here moves every property that uses the
    // constant. The groups written as plain literals (Basic Settings, Context Data, Advanced
    // Settings) are repeated by hand in both places and have to match exactly.
    protected static final String ROLE_SETTINGS = "Roles/Groups Settings";

    protected static final String PASSWORD_SETTINGS = "Password Attributes and Settings";

    protected static final String LOCKING_SETTINGS = "Account Locking Settings";

    protected static final String ATTRIBUTE_SETTINGS = "Other Directory Attribute Settings";

    protected static final String INSERT_SETTINGS = "User Insertion Settings";

    /**
     * Attribute of the context data storing the user DN.
     */
    private static final String INTERNAL_USER_DN_CONTEXT_DATA_ATTRIBUTE = "__user_dn";
    // Referenced by the @Plugin annotation as the name shown for this plugin.
    public static final String DISPLAY_NAME = "LDAP Connector";

    // Set only in activate(), where it is constructed with this object. It is null before that,
    // and the forwarding methods dereference it without a check.
    private LdapConnectorService service;

    // Mandatory pool through which directory access goes. getConnectionPool() returns it, and the
    // search testlet reads the same property through CONNECTION_POOL_FIELD from the raw
    // configuration.
    @PluginProperty(description = "The connection pool connecting to the LDAP directory (or active directory).",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PoolingLDAPInterface connectionPool;
    // The *_FIELD constants hold Java field names as the configuration API addresses them.
    // Validators and the testlet look values up by these strings, so renaming a field without its
    // constant breaks those lookups.
    private static final String CONNECTION_POOL_FIELD = "connectionPool";

    // Used in three places: as the equality term of the per-user search filter, as the RDN
    // attribute of the default insert DN, and as the value returned by getUseridAttribute(),
    // getSearchAttrName() and getUserIdAttributeName(). The testlet also reads it to build its
    // test search.
    @StringProperty(description = "The LDAP attribute which holds the user id.",
            suggestedValues = {"uid", "cn", "mail"},
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String usernameAttribute;
    public static final String USERNAME_ATTRIBUTE_FIELD = "usernameAttribute";

    // This is the only credential attribute this plugin can configure.
    // getStringCredentialDataAttribute() returns it, while the binary, serial, date, ordered and
    // next-credential getters return null.
    @StringProperty(description = "The LDAP attribute with credential data (e.g. mobile phone number for MTAN/SMS authentication or email address for certificate validation). It is supposed to be UTF-8 string data.",
            optional = true,
            suggestedValues = {"mobile", "mail"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String credentialDataAttribute;

    // Order matters twice. getSearchContexts() keeps this order, and the first entry becomes the
    // insert tree when neither insertDnTemplate nor userInsertTree is set. minElements = 1 is what
    // lets getInsertDnTemplate() call getFirst() without checking for an empty list.
    @StringListProperty(description = "Defines a list of search contexts (search trees with search levels) to use when looking for users. The search contexts are used in the defined order.",
            optional = false,
            minElements = 1,
            exampleElements = "CN=Users,DC=company,DC=local")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<String> userContainerNodes;
    private static final String USER_CONTAINER_NODES_FIELD = "userContainerNodes";

    // One scope that getSearchContexts() applies to every container node; individual nodes cannot
    // have different scopes.
    @EnumProperty(description = "Specifies whether the search should also recurse down the subtrees of the user " +
                    "container nodes or only the direct children nodes of the user container nodes should be " +
                    "searched.",
            optional = true,
            defaultValue = "subtree"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    @SuppressWarnings("PMD.ImmutableField")
    private LdapSearchContext.SearchLevel userSearchScope;
    private static final String USER_SEARCH_SCOPE_FIELD = "userSearchScope";

    // Parsed at two points: by checkLdapSearchFilterSyntax while the configuration is validated,
    // and by createLdapFilters on activation. There it becomes both the plain search filter and
    // the left half of the per-user AND filter.
    @StringProperty(description = "The additional LDAP search filter expression used when searching the users.<br/>" +
                    " The format and interpretation of filter follows RFC 2254.",
            defaultValue = "(objectClass=inetOrgPerson)",
            optional = true,
            isMultiLineText = true,
            exampleValues = {"(objectClass=inetOrgPerson)", "(objectClass=organizationalPerson)", "(objectClass=person)"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    @TestletProperty(buttonToolTip = "Run search", testletClass = LdapConnectorSearchTestlet.class)
    private String userSearchFilter;
    private static final String USER_SEARCH_FILTER_FIELD = "userSearchFilter";

    // Plain user search filter built in createLdapFilters. getIteratorSearchFilter() and
    // getSearchFilter() return this same instance, and it stays null until activation.
    private LdapSearchFilter ldapSearchFilter;
    // User search filter ANDed with an equality term on usernameAttribute whose value is the
    // literal token ${userId}; getSearchFilterWithUserIdToken() returns it with the token still in
    // place.
    private LdapSearchFilter ldapUserSearchFilter;

    // Compiled case-insensitively because of the CASE_INSENSITIVE selector.
    // validateUsernameTransformationPattern checks it together with usernameConversionReplacement
    // through their field constants.
    @RegexProperty(description = "<p>Regular expression pattern containing a group (a region embraced by parentheses) that " +
                    "can be used in conjunction with property \"" +
                    LdapConnector.USERNAME_CONVERSION_REPLACEMENT_NAME +
                    "\" in order to transform the username before it is used for searching the user in the directory. " +
                    "If the username does not match the pattern at all, no transformation is performed.</p>" +
                    "<p>Example: The pattern \"(.*)\" and the replacement pattern \"user.$1\" will transform the " +
                    "username \"jdoe\" to \"user.jdoe\" before it is used in the directory.</p>" +
                    "<p>Example: The pattern \"user\\.(.*)\" and the replacement pattern \"$1\" will transform " +
                    "the username \"user.jdoe\" to \"jdoe\" before it is used in the directory.</p>",
            optional = true,
            exampleValues = {"(.*)", "user\\.(.*)"},
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Pattern usernameConversionPattern;
    // The display-name constants are spliced into the two description texts so each property
    // refers to the other under the same wording.
    private static final String USERNAME_CONVERSION_PATTERN_NAME = "Username Conversion Pattern";
    private static final String USERNAME_CONVERSION_PATTERN_FIELD = "usernameConversionPattern";

    @StringProperty(displayName = "Username Conversion Replacement",
            description = "The replacement string used in conjunction with property \"" +
                    LdapConnector.USERNAME_CONVERSION_PATTERN_NAME +
                    "\" in order to transform the username. " +
                    "The token \"$1\" is used to reference the string matching the group in the pattern. " +
                    "See property \"" +
                    LdapConnector.USERNAME_CONVERSION_PATTERN_NAME +
                    "\" for examples.",
            optional = true,
            exampleValues = {"user.$1", "$1"})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String usernameConversionReplacement;
    // Must equal the displayName on the replacement property, since the pattern's description
    // quotes this text.
    private static final String USERNAME_CONVERSION_REPLACEMENT_NAME = "Username Conversion Replacement";
    private static final String USERNAME_CONVERSION_REPLACEMENT_FIELD = "usernameConversionReplacement";

    // Declared not combinable with userInsertTree in both annotations. When this is blank,
    // getInsertDnTemplate() builds a template from usernameAttribute and a tree instead of
    // returning this value.
    @StringProperty(displayName = "Insert DN Template",
            description = "Distinguished name (DN) template used for inserting new users into the LDAP directory. " +
                    "Use ${userId} to specify the user id (username). Use ${xxx} to use the context data value " +
                    "with name xxx and make sure xxx ist part of the context data attributes!<br/>" +
                    "The resulting string must be a correct DN for a newly inserted user." +
                    "<p>If no value is specified, the user id attribute (see separate property) together with the user insert tree and the username is used " +
                    "to form a DN for new entries.(resulting in <uidAttribute>=${userId},<userInsertTree>).</p>",
            optional = true,
            exampleValues = {"uid=${userId},ou=users,o=test", "cn=${cn},cn=users,dc=exchangeserver,dc=yourcompany,dc=com"},
            notCombinableWith = {"userInsertTree"})
    @GroupProperty(groupIdentifier = INSERT_SETTINGS)
    private String insertDnTemplate;
    private static final String INSERT_DN_TEMPLATE_FIELD = "insertDnTemplate";

    // Consulted only inside getInsertDnTemplate() and only when insertDnTemplate is blank; a blank
    // value there falls back to the first user container node.
    @StringProperty(description = "<p>Distinguished name (DN) of the container node (subtree) to insert new users to. " +
                    "If not specified, the first user container node (see separate property) is used. " +
                    "Use ${xxx} to include the context data value with name xxx in the DN (may result in errors if the data does not form a valid subtree).</p>" +
                    "<p>This property is only used if no \"Insert DN Template\" is specified and cannot be combined with it.</p>",
            optional = true,
            exampleValues = {"ou=users,o=test", "cn=users,dc=exchangeserver,dc=yourcompany,dc=com", "ou=users,ou=${company},dc=com"},
            notCombinableWith = {"insertDnTemplate"})
    @GroupProperty(groupIdentifier = INSERT_SETTINGS)
    private String userInsertTree;
    private static final String USER_INSERT_TREE_FIELD = "userInsertTree";

    // Returned unchanged by getInsertObjectClasses(). The builder path gets null here unless a
    // list is passed, because the "inetOrgPerson" default belongs to the configuration.
    @StringListProperty(description = "Object class(es) used for newly inserted users. At least one object class must be structural." +
                    "<p><b>Note:</b> When inserting a new entry into an LDAP, the object class defines a number of mandatory attributes. You must make sure that " +
                    "the corresponding attributes are inserted by adding the corresponding values to the new user's context data container and/or mapping other user values to the required " +
                    "attributes (e.g. map the user name to the cn attribute).</p>" +
                    "<p>This property is only used if users are inserted using this plugin.</p>",
            optional = true,
            exampleElements = {"inetOrgPerson", "medusaUser"},
            defaultValue = "inetOrgPerson")
    @GroupProperty(groupIdentifier = INSERT_SETTINGS)
    private List<String> insertObjectClasses;

    @StringProperty(optional = true,
            description = "The default authentication method value used when inserting new users that have no auth method set. " +
                    "This is only used if an authentication method attribute is configured.",
            suggestedValues = {"PASSWORD", "MATRIX", "MTAN", "OATH_OTP", "CERTIFICATE", "CRONTO", "EMAILOTP", "SECURID", "SECOVID"})
    @GroupProperty(groupIdentifier = INSERT_SETTINGS)
    private String defaultAuthMethod;

    @StringProperty(optional = true,
            description = "The default next authentication method value used when inserting new users that have no next auth method set. " +
                    "This is only used if a next authentication method attribute is configured.",
            suggestedValues = {"PASSWORD", "MATRIX", "MTAN", "OATH_OTP", "CERTIFICATE", "EMAILOTP", "SECURID", "SECOVID"})
    @GroupProperty(groupIdentifier = INSERT_SETTINGS)
    private String defaultNextAuthMethod;

    // minElements = 1 applies only once the list is configured; an unset list reaches
    // getAdditionalInsertData() as null.
    @PluginListProperty(description = "A List of additional user insert data. If the same attribute is already defined, an exception will be thrown.",
            optional = true, minElements = 1
    )
    @GroupProperty(groupIdentifier = INSERT_SETTINGS)
    private List<LdapAttribute> additionalInsertData;

    // Returned by getPasswordAttribute(). getPasswordAttributeForPersister() is a separate getter
    // and returns null, so this attribute is not offered for persister-style password reads.
    @StringProperty(description = "The LDAP attribute which holds the password. It is used to set the password (not for checking the password)." +
                    "<p>Note that this attribute is ignored if a 'Password Modify Extended Operation' is used.</p>",
            suggestedValues = "userPassword", defaultValue = "userPassword",
            optional = true
    )
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String passwordAttribute;

    // Kept as Integer so that null can mean "not configured". getPasswordValidityDays() is
    // @Nullable for that reason, and per the description no next-enforced-change date is written
    // then.
    @IntegerProperty(description = "The number of days a password may be used before it must be changed. " +
                    "<p>If a password is changed, this plugin sets the latest-password-change-timestamp and " +
                    "(if the corresponding property is defined) also updates the next-enforced-password-change-timestamp.</p>" +
                    "<p>If this property is not defined, the " +
                    "\"Next Enforced Password Change Timestamp\" is not updated.</p>",
            optional = true,
            exampleValues = {30, 365, 90}, minValue = 1)
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private Integer passwordValidityDays;

    // Primitive int, so an unset builder value is 0. Through the configuration the default is 5
    // and minValue keeps it at 1 or more.
    @SuppressWarnings("PMD.ImmutableField")
    @IntegerProperty(description = "The number of wrong old passwords during a password change before a user is locked. " +
                    "<p><b>Warning:</b> Make sure that number of logins is not increased by the calling application, too. </p>",
            optional = true, defaultValue = 5,
            exampleValues = {1, 3, 5}, minValue = 1)
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private int maximumWrongOldPasswords;

    @SuppressWarnings("PMD.ImmutableField")
    @StringProperty(description = "The name of the LDAP attribute holding the force password flag.",
            optional = true,
            suggestedValues = {"forcePasswordChange"})
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String forcePasswordChangeAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the order password flag. This attribute is used " +
                    "for batch processes generating password letters and alike.",
            optional = true, suggestedValues = "orderPassword")
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String orderPasswordAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the user by whom the new password was ordered. " +
                    "This attribute is used for batch processes generating password letters and alike.",
            optional = true, suggestedValues = "orderPasswordUser")
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String passwordOrderUserAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date when the new password was ordered. " +
                    "This attribute is used for batch processes generating password letters and alike.",
            optional = true, suggestedValues = "orderPasswordDate")
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String passwordOrderDateAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date of the latest password change.",
            optional = true, suggestedValues = "latestPasswordChangeDate")
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String latestPasswordChangeDateAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date of the next enforced password change.",
            optional = true, suggestedValues = "nextEnforcedPasswordChangeDate")
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String nextEnforcedPasswordChangeDateAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the password generation date. " +
                    "This attribute is used for batch processes generating password letters and alike.",
            optional = true, suggestedValues = "passwordGenerationDate")
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String passwordGenerationDateAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the password delivery date. " +
                    "This attribute is used for batch processes generating password letters and alike.",
            optional = true, suggestedValues = "passwordDeliveryDate")
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String passwordDeliveryDateAttribute;

    @StringProperty(description = "<p>The name of the LDAP attribute holding the number of failed password reset attempts " +
                    "for flow-based password reset.</p>" +
                    "<p><b>Security note:</b> If this column is not specified, " +
                    "failed password reset attempts are not counted, which enables brute-force attacks.</p>",
            optional = true, suggestedValues = "failedPasswordResets")
    @GroupProperty(groupIdentifier = PASSWORD_SETTINGS)
    private String failedPasswordResetsAttribute;

    // Exposed through getOtherCredentialsDeliveryDatesAttributes(); the similarly named
    // getOtherCredentialsDeliveryTimestampAttributes() returns null and does not read this field.
    @StringListProperty(optional = true,
            exampleElements = {
                    "latest_token_delivery",
                    "latest_list_delivery",
                    "smart_card_delivery_date",
                    "smart_card_delivery_date,pin_delivery_date"},
            description = "list of column names with the delivery dates of other credentials.<br/>" +
                    "The type of every referenced column is either a <code>DATE</code> or <code>TIMESTAMP</code>.<br/>" +
                    "This information can be used by components that care about not delivering more than one user " +
                    "credential at the same time.<br/>" +
                    "If this column is not specified, no delivery dates are provided to callers.")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private List<String> otherCredentialsDeliveryTimestampAttributes;

    @StringProperty(description = "The name of the LDAP attribute holding the user's authentication method.",
            optional = true, suggestedValues = "authMethod")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String authMethodAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the user's authentication method after migration.",
            optional = true, suggestedValues = "nextAuthMethod")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String nextAuthMethodAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date until which the migration of the auth method has to be performed.",
            optional = true, suggestedValues = "authMigrationDate")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String authMigrationDateAttribute;

    @StringProperty(description = "The name of the LDAP attribute telling if the user is valid or not.",
            optional = true, suggestedValues = "valid")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String validAttribute;

    @StringProperty(optional = true, suggestedValues = "notValidBefore",
            description = "The name of the LDAP attribute indicating the point in time before which a user is " +
                    "considered not valid yet. The attribute must contain a timestamp.")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String notValidBeforeAttribute;

    @StringProperty(optional = true, suggestedValues = "notValidAfter",
            description = "The name of the LDAP attribute indicating the point in time after which a user is " +
                    "considered not valid anymore. The attribute must contain a timestamp.")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String notValidAfterAttribute;

    // checkLockUserSettings requires this whenever maxFailedLogins is above zero, because locking
    // has nothing to count against without it. getFailedLoginAttribute() is the accessor, with a
    // singular name.
    @StringProperty(description = "The name of the LDAP attribute holding the number of failed logins (for the classic Loginapp). " +
                    "If this attribute is not specified, the number of failed logins is not counted and the user is not locked " +
                    "after a certain amount of failed logins even if the maximum number of failed logins is specified in the authenticator.",
            optional = true, suggestedValues = "failedLogins")
    @GroupProperty(groupIdentifier = LOCKING_SETTINGS)
    private String failedLoginsAttribute;
    private static final String FAILED_LOGIN_ATTRIBUTE_FIELD = "failedLoginsAttribute";

    // Returned by getFailedTokenCountsAttribute(); its field constant is public so other classes
    // can refer to the property by name.
    @StringProperty(description = "The name of the LDAP attribute holding the failed attempts on " +
                    "authentication tokens (for the flow-based REST API). " +
                    "<em>If this attribute is not specified, the failed token attempts are " +
                    "not counted.</em>",
            optional = true, suggestedValues = "failedTokenCounts")
    @GroupProperty(groupIdentifier = LOCKING_SETTINGS)
    private String failedTokenCountsAttribute;
    public static final String FAILED_TOKEN_COUNTS_ATTRIBUTE_FIELD = "failedTokenCountsAttribute";

    @StringProperty(description = "The name of the LDAP attribute holding the number of failed logins before the latest successful login. " +
                    "If this attribute is not specified, the number of failed logins before the latest successful login is not counted.",
            optional = true, suggestedValues = "failedLoginsBeforeLatestSuccessfulLogin")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String failedLoginsBeforeLatestSuccessfulLoginAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the total number of successful logins. " +
                    "If this attribute is not specified, the total number of logins is not counted.",
            optional = true, suggestedValues = "totalLogins")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String totalLoginsAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date and time of the latest login attempt.",
            optional = true, suggestedValues = "latestLoginAttempt")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String latestLoginAttemptAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date and time of the latest successful login.",
            optional = true, suggestedValues = "latestSuccessfulLogin")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String latestSuccessfulLoginAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date and time of the second latest successful login.",
            optional = true, suggestedValues = "secondLatestSuccessfulLogin")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String secondLatestSuccessfulLoginAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date and time of the very first login.",
            optional = true, suggestedValues = "firstLogin")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String firstLoginAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the number of failed unlock attempts.",
            optional = true, suggestedValues = "unlockAttempts")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String unlockAttemptsAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the date and time of the latest unlock attempt.",
            optional = true, suggestedValues = "latestUnlockAttempt")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String latestUnlockAttemptAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the flag indicating if a user is self-registered.",
            optional = true, suggestedValues = "selfRegisteredFlag")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String selfRegisteredAttribute;

    @StringProperty(description = "The name of the LDAP attribute holding the self-registration date (if applicable).",
            optional = true, suggestedValues = "selfRegistrationDate")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String selfRegistrationDateAttribute;

    @StringProperty(description = "Name of the LDAP attribute holding the number of completed resends of the channel verification token during the user's self-registration.",
            suggestedValues = "channelVerificationResends",
            optional = true)
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String channelVerificationResendsAttribute;

    @StringProperty(description = "Name of the LDAP attribute holding the last global session id.",
            optional = true,
            suggestedValues = "lastGsidValue")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String lastGSIDValueAttribute;

    @StringProperty(description = "Name of the LDAP attribute holding the last update timestamp for the global session id.",
            optional = true,
            suggestedValues = "lastGsidDate")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String lastGSIDDateAttribute;

    @StringProperty(description = "Name of the LDAP attribute holding the secret questions enable/disable flag.",
            optional = true,
            suggestedValues = "secretQuestionsEnabled")
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    private String secretQuestionsEnabledAttribute;

    // binaryAttributes must be a subset of this list (validateBinaryContextData).
    // checkContextDataDnStorage also receives this field's name, together with the DN context data
    // field.
    @StringListProperty(description = "A list of attribute names that are loaded into the context data container of the user. " +
                    "This can be used to transport arbitrary information such as user address information to calling plug-ins." +
                    "<br/><b>Note:</b> Context data attributes are string based. Values will be read as strings and are converted to string when written." +
                    "<b>Note:</b> When referring operational attributes, also configure them in the \"Attributes to Request\" in \"Advanced Settings\" below.",
            optional = true,
            exampleElements = {"authMethod", "sn", "givenname", "street", "l"})
    @GroupProperty(groupIdentifier = "Context Data")
    private List<String> contextDataAttributes;
    private static final String CONTEXT_DATA_ATTRIBUTES_FIELD = "contextDataAttributes";

    // Checked by checkThatWritableAttributeIsNotReadOnly against rolesAttribute when roles are
    // editable. That check uses List.contains, so only an exact, case-sensitive entry matches.
    @StringListProperty(displayName = "Read-only Attributes",
            description = "A list of attribute names that will never be written to (even for non-context-data attributes).",
            optional = true,
            exampleElements = {"authMethod", "sn", "givenname", "street", "l"})
    @GroupProperty(groupIdentifier = "Context Data")
    private List<String> readOnlyAttributes;
    private static final String READ_ONLY_ATTRIBUTES_FIELD = "readOnlyAttributes";

    // Each entry must also appear in contextDataAttributes, otherwise validateBinaryContextData
    // rejects the configuration. getBinaryAttributes() is a plain public getter, not an interface
    // override.
    @StringListProperty(optional = true,
            description = "A list of attribute names that should be treated as binary data (instead of string data). " +
                    "<p>Those attributes are Base64 encoded before they are loaded into the context data container of the user.</p>" +
                    "<p><em>Note:</em> To be able to use a an attribute configured here, "
                    + "it must additionally be added to the property \"Context Data Attributes\".</p>"
    )
    @GroupProperty(groupIdentifier = "Context Data")
    private List<String> binaryAttributes;
    private static final String BINARY_ATTRIBUTES_FIELD = "binaryAttributes";

    // getUserDNContextDataAttribute() replaces only null with the internal "__user_dn" name, so
    // the user DN always has a context data key even when this is unset.
    @SuppressWarnings({"checkstyle:WhitespaceAfter", "PMD.ImmutableField"})
    @StringProperty(description = "The name of the context data attribute to store the user's DN into." + "<br/>" +
                    "This DN is in the format \"uid=user,ou=People,dc=company,dc=ch\".",
            optional = true,
            exampleValues = "dn")
    @GroupProperty(groupIdentifier = "Context Data")
    private String userDNContextDataAttribute;
    private static final String USER_DN_CONTEXT_DATA_ATTRIBUTE_FIELD = "userDNContextDataAttribute";

    // Integer so that null turns locking off. When it is set above zero, checkLockUserSettings
    // insists on both failedLoginsAttribute and lockedAttribute. minValue = 1 means a configured 0
    // is rejected before that check runs.
    @IntegerProperty(description = "The maximum number of consecutively failed logins before a user account is locked. If not defined, locking is turned off." +
                    "<br/>" +
                    "This is only relevant if the property \"Update Login Statistics\" is on (the default).<br/>" +
                    "<b>Note:</b> User locking only works if the number of failed logins and the locked state can be written/read to/from the directory (see attribute settings).<br/>" +
                    "<b>Important:</b> This feature is disabled in case the Ldap Connector is used as authenticator in a Main Authenticator. " +
                    "In that case, the Main Authenticator is responsible for counting failed logins.",
            exampleValues = {3, 5, 12}, minValue = 1,
            optional = true
    )
    @GroupProperty(groupIdentifier = LOCKING_SETTINGS)
    private Integer maxFailedLogins;
    private static final String MAX_FAILED_LOGINS_FIELD = "maxFailedLogins";

    // Required alongside failedLoginsAttribute when maxFailedLogins is positive, so a locked state
    // can be both written and read back.
    @SuppressWarnings("PMD.ImmutableField")
    @StringProperty(description = "The name of the LDAP attribute holding the locked status flag.",
            optional = true,
            suggestedValues = {"isLocked"})
    @GroupProperty(groupIdentifier = LOCKING_SETTINGS)
    private String lockedAttribute;
    private static final String LOCKED_ATTRIBUTE_FIELD = "lockedAttribute";

    @StringProperty(optional = true,
            suggestedValues = "lockReason",
            description = "The name of the LDAP attribute contains the reason why the users is locked." +
                    "<br/>" +
                    "This can be the hole description of the reason or a key to the string resource.")
    @GroupProperty(groupIdentifier = LOCKING_SETTINGS)
    private String lockReasonAttribute;

    @StringProperty(optional = true,
            suggestedValues = "lockDate",
            description = "The name of the LDAP attribute contains the timestamp of the user locking." +
                    "<br/>" + ".")
    @GroupProperty(groupIdentifier = LOCKING_SETTINGS)
    private String lockDateAttribute;

    // Returned as is by getStaticRoles(); the roleFilters description exempts these roles from
    // filtering.
    @StringListProperty(description = "List of roles granted to authenticated users. These roles are never persisted on the LDAP. " +
                    "<p>Note that there are other ways to retrieve a user's roles from the directory. " +
                    "See configuration properties \"Role Search ...\" and \"Roles Attribute\".</p>",
            optional = true,
            exampleElements = {"admin", "employee", "customer"})
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private List<String> staticRoles;

    // A non-null value, together with rolesEditable, makes getRoleEditMode() return USER_ROLES.
    // That check comes before the search-base check, so this attribute wins if both are set.
    @StringProperty(description = "Name of the attribute holding a list of roles granted to the user after successful authentication." +
                    "<br/>The attribute can have multiple values (= multiple occurrences of the attribute in the directory; not a comma-separated list of values). " +
                    "<p>Note that there are other ways to write and retrieve a user's roles from the directory. See configuration properties \"Role Update: User Attribute In Roles\", \"Role Search ...\" and \"Static Roles\".</p>",
            optional = true,
            suggestedValues = {"roles"})
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private String rolesAttribute;
    private static final String ROLES_ATTRIBUTE_FIELD = "rolesAttribute";

    // Drives several validation rules. When true: rolesAttribute may not be read-only,
    // rolesAttributeRdn and a positive nested depth are forbidden, rolesAttribute and
    // rolesSearchBase are exclusive, and rolesSearchBase and userAttributeInRolesForRoleUpdate
    // must come as a pair.
    @BooleanProperty(displayName = "Roles can be changed",
            description = "If enabled and either the property \"Roles Attribute\" or \"Role Update: User Attribute In Roles\" is specified, the role set of a user can be changed (e.g. using the Adminapp). " +
                    "Otherwise, the role set is read-only." +
                    "<br/>If enabled, the way roles are determined (see other role-related properties) is limited.",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private boolean rolesEditable;
    private static final String ROLES_EDITABLE_FIELD = "rolesEditable";

    // Forbidden when roles are editable (checkThatPropertiesAreNotSetIfRolesAreEditable).
    @StringProperty(displayName = "Roles Attribute RDN",
            description = "When using the property \"Roles Attribute\" and when the role value is given as a full DN, e.g. \"cn=admin,dc=groups,dc=auth,o=acme\", you can specify " +
                    "the RDN which identifies the role name. In the previous example if you specify \"cn\" as the RDN then the value \"admin\" will be " +
                    "extracted.",
            optional = true,
            exampleValues = {"cn", "role"})
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private String rolesAttributeRdn;
    private static final String ROLES_ATTRIBUTE_RDN_FIELD = "rolesAttributeRdn";

    // Range 0 to 30. Any value above 0 is rejected when rolesEditable is on;
    // checkNestedRoleResolutionConfiguration receives this field along with the roles attribute
    // and top-only flag.
    @IntegerProperty(description = "When using the property \"Roles Attribute\" you can specify the depth of nested role resolution. " +
                    "<p/>" +
                    "That is, if the user has a role <code>superusers</code>, which again has a role <code>users</code> then both roles are returned. " +
                    "A value of 0 turns off nested role resolution and looks for roles only on the current user object.",
            optional = true,
            minValue = 0, maxValue = 30, defaultValue = 0,
            exampleValues = {3, 5})
    @SuppressWarnings("PMD.ImmutableField")
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private int rolesNestedResolutionDepth;
    private static final String ROLES_NESTED_RESOLUTION_DEPTH_FIELD = "rolesNestedResolutionDepth";

    @BooleanProperty(description = "When using the property \"Roles Nested Resolution Depth\" with a value &gt;0 " +
                    "you can specify whether all nested roles are selected or only the top-most roles.<p/>" +
                    "For example, assume the user has a role <code>superusers</code>, which has a role <code>users</code>, which again has a role <code>basicusers</code>. " +
                    "If this property is <i>enabled</i> and the resolution depth is at least 2 then only the role <code>basicusers</code> is returned. " +
                    "If this property is <i>enabled</i> and the resolution depth is set to 1 the role <code>users</code> is returned. " +
                    "If this property is <i>disabled</i> all visited roles are returned (all three if the resolution depth is at least 2).",
            optional = true,
            defaultValue = "false")
    @SuppressWarnings("PMD.ImmutableField")
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private boolean rolesNestedResolutionTopOnly;
    private static final String ROLES_NESTED_RESOLUTION_TOP_ONLY_FIELD = "rolesNestedResolutionTopOnly";

    // One of three properties that must be configured together. If any of rolesSearchBase,
    // rolesSearchFilter or rolesSearchAttribute is set, the validator demands the other two. A
    // non-null base with rolesEditable and no rolesAttribute gives ADDITIONAL_ROLES.
    @StringProperty(description = "Together with the attributes \"Roles Search Level\", \"Roles Search Filter\", and \"Roles Search Attribute\", this forms a flexible way to retrieve a user's role from the LDAP directory. " +
                    "The selected roles are granted to the user after successful authentication.<br/> " +
                    "This attribute specifies the search context (subtree) where roles are searched. It must identify a subtree in the directory.<p>" +
                    "Note that there are other ways to retrieve a user's roles from the directory. See configuration properties \"Roles Search ...\" and \"Roles Attribute\".</p>",
            optional = true,
            exampleValues = {"CN=roles,dc=exchangeserver,dc=company,dc=com"})
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private String rolesSearchBase;
    private static final String ROLES_SEARCH_BASE_FIELD = "rolesSearchBase";

    @EnumProperty(description = "Together with the attributes \"Roles Search Base\", \"Roles Search Filter\", and \"Roles Search Attribute\", this forms a flexible way to retrieve a user's role from the LDAP directory. " +
                    "The selected roles are granted to the user after successful authentication.<br/> " +
                    "This attribute specifies whether the user search scope is the node selected by the configuration property \"Roles Search Base\" only or whether the serach scope is the whole subtree.<p>" +
                    "Note that there are other ways to retrieve a user's roles from the directory. See configuration properties \"Roles Search ...\" and \"Roles Attribute\".</p>",
            optional = true,
            defaultValue = "onelevel"
    )
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private LdapSearchContext.SearchLevel rolesSearchLevel;

    // getRolesSearchFilter() passes this through LdapSearchFilter.trimFilter on each call, unlike
    // the raw search base and attribute.
    @StringProperty(description = "Together with the attributes \"Roles Search Base\", \"Roles Search Level\", and \"Roles Search Attribute\", this forms a flexible way to retrieve a user's role from the LDAP directory. " +
                    "The selected roles are granted to the user after successful authentication.<br/> " +
                    "This attribute specifies an arbitrary filter applied when searching the roles. In the filter, you can refer to the user's DN by <code>${DN}</code>, the username by <code>${userId}</code> and you can use " +
                    "any attribute value listed of the context data container (values of attributes listed in configuration property \"Context Data Attributes\") by " +
                    "referring to it in the following way: <code>${attribute-name}</code>. <p>" +
                    "Note that there are other ways to retrieve a user's roles from the directory. See configuration properties \"Roles Search ...\" and \"Roles Attribute\".</p>",
            optional = true,
            exampleValues = {"(member=${DN})", "(userId=${userId})", "&(userId=${userId})(memberOf=CN=@VPNMail,OU=${town},DC=company,DC=com))"})
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private String rolesSearchFilter;
    private static final String ROLES_SEARCH_FILTER_FIELD = "rolesSearchFilter";

    @StringProperty(description = "Together with the attributes \"Roles Search Base\", \"Roles Search Level\", and \"Roles Search Filter\", this forms a flexible way to retrieve a user's role from the LDAP directory. " +
                    "The selected roles are granted to the user after successful authentication.<br/> " +
                    "This attribute specifies the name of the attribute with the role name in the result of the search. The attribute must select " +
                    "a string type attribute. <p>" +
                    "Note that there are other ways to retrieve a user's roles from the directory. See configuration properties \"Roles Search ...\" and \"Roles Attribute\".</p>",
            optional = true,
            exampleValues = {"role", "cn"})
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private String rolesSearchAttribute;
    private static final String ROLES_SEARCH_ATTRIBUTE_FIELD = "rolesSearchAttribute";

    // When roles are editable, this and rolesSearchBase must both be set or both be blank;
    // checkIfUserAttributeInRolesForRoleUpdateIsNecessary enforces both directions.
    @StringProperty(displayName = "Role Update: User Attribute In Roles",
            description = "Only relevant if roles can be changed and are found by search using \"Roles Search Base\" and its dependent properties. " +
                    "<p>Defines the attribute on a role entry containing the users of this role. " +
                    "This attribute will be updated when roles managed in separate LDAP groups are being changed.</p>" +
                    "If your directory does not automatically update the user entry when writing a user DN to a role entry, configure the property \"Role Update: Roles Attribute In User\" as well.",
            optional = true,
            exampleValues = "member")
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private String userAttributeInRolesForRoleUpdate;
    private static final String USER_ATTR_IN_ROLES_FOR_UPDATE_FIELD = "userAttributeInRolesForRoleUpdate";

    @StringProperty(displayName = "Role Update: Roles Attribute In User",
            description = "Only relevant if roles can be changed and are found by search using \"Roles Search Base\" and its dependent properties. " +
                    "<p>Defines the attribute on a user entry containing the roles of this user. " +
                    "If set, this attribute will be updated when roles are being changed. " +
                    "Configure this property if your directory does not automatically update the user entry when its DN is added to a role entry.</p>",
            optional = true,
            exampleValues = "memberOf")
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private String rolesAttributeInUserForRoleUpdate;

    // The case sensitivity of these patterns comes from the property named by
    // MATCH_ROLES_CASE_SENSITIVE_FIELD, so changing matchRolesCaseSensitive changes how the
    // patterns are compiled.
    @RegexListProperty(description = "Allows filtering of retrieved user roles. If configured, only roles that " +
                    "match at least one of the filter patterns are assigned to the user. " +
                    "Static roles are not filtered. ",

            optional = true,
            matchAgainstWholeInput = false,
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY,
            caseSensitivityProperty = MATCH_ROLES_CASE_SENSITIVE_FIELD,
            exampleElements = {"OWA", "admin"})
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private List<Pattern> roleFilters;

    @BooleanProperty(description = "If enabled, roles are matched against the role filters considering the case (the default).",
            defaultValue = "true",
            optional = true)
    @GroupProperty(groupIdentifier = ROLE_SETTINGS)
    private boolean matchRolesCaseSensitive;
    // Referenced in the roleFilters annotation as caseSensitivityProperty, which is why its value
    // must stay equal to the field name.
    private static final String MATCH_ROLES_CASE_SENSITIVE_FIELD = "matchRolesCaseSensitive";

    // No interface declares a getter for this; the public getAttributesToRequest() further down
    // returns it.
    @StringListProperty(optional = true,
            description = "The list of explicit attributes to request from the LDAP server.</br>\n" +
                    "If left empty, all attributes are requested (default).\n" +
                    "<p>\n" +
                    "Operational attributes are attributes which the directory organizes for internal use.\n" +
                    "Normally, such attributes are not returned to an LDAP client in a standard request for object data.\n" +
                    "Therefore, they have to be configured explicitly here. In order to return all available operational\n" +
                    "attributes, the value '+' can be used for certain directories like OpenLDAP.</br>\n" +
                    "Some directories return only the operational attributes with the value '+', thus the normal attributes\n" +
                    "need to be requested in addition by also requesting '*' for all normal attributes.<br>\n" +
                    "Alternatively (and if supported by the directory), when only one specific operational attributes is required,\n" +
                    "configure \"*\" and the operational attribute (for example \"creatorsName\") to specifically request this operational attribute in addition to the normal attributes.\n" +
                    "</p>",
            exampleElements = {"+", "*", "entryUUID", "creatorsName"}
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<String> attributesToRequest;

    // isDoNotUpdateUserStatistics() inverts this, so the service sees "do not update" as true
    // exactly when this is false.
    @BooleanProperty(
            description = "If enabled, login statistics (failed logins, timestamps, etc.) are updated during the authentication process. " +
                    "If disabled, they are not.<br/>" +
                    "Disabling this flag makes the plugin suitable as step in a multi-step authentication process (e.g. using the Meta Authenticator or the Main Authenticator)." +
                    "<p><b>Note:</b> Login statistic data can only be updated, if the corresponding attributes are configured to be " +
                    "read/written from/to the directory.</p>",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean updateLoginStatistics;

    // getSearchResultPageSize() turns null into 0. By the description, any value that is not
    // positive means no paging.
    @IntegerProperty(description = "If set to a value greater than zero and the LDAP server supports the SimplePaging control, \"paging\" is enabled for LDAP searches: " +
                    "This property defines the amount of entries to fetch at once when searching in a directory. " +
                    "This setting may be useful if the LDAP directory server limits the amount of entries in a search result." +
                    "<br/>If the property undefined (the default) or if the server does not announce to support the SimplePaging control, paging is disabled.",
            optional = true,
            exampleValues = {200, 500, 1000},
            minValue = 1)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private Integer searchResultPageSize;

    // checkDateFormatString validates this through SPECIAL_DATE_TIME_PATTERN_FIELD before
    // activation; the getter returns the raw string, including null.
    @StringProperty(description = "Optional special date formatter / parser pattern used to read and write timestamps " +
                    "in a different way than in standard LDAP. This may be useful if timestamps are stored in " +
                    "some proprietary way as strings in a directory." +
                    "<br/>The used timezone is UTC or the local one if the flag \"Special Date Time Pattern Use Local Timezone\" ist set to true." +
                    "<p>If this property is not defined, the LDAP-standard pattern <code>yyyyMMddHHmmss.SSS'Z'</code> is used.</p>",
            optional = true,
            suggestedValues = {"yyyyMMddHHmmss", "yyyyMMddHHmmss'Z'", "MM-dd-yyyy HH:mm:ss"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String specialDateTimePattern;
    private static final String SPECIAL_DATE_TIME_PATTERN_FIELD = "specialDateTimePattern";

    @BooleanProperty(description = "Optional flag telling the plug-in that the special date formatter should use the" +
                    " local timezone instead of UTC.",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean specialDateTimePatternUseLocalTimezone;

    @BooleanProperty(description = "If enabled, substring string searches are suppressed, i.e. attributes do only " +
                    "match a filter if the whole filter string matches." +
                    "<br/>This may greatly improve search performance in large directories.",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean suppressSubstringSearch;

    // A nested plugin rather than a filter string, so it is configured and built on its own.
    // getUserCountSearchFilter() returns it unchanged and does not fall back to ldapSearchFilter.
    @PluginProperty(
            optional = true,
            description = "The LDAP search filter expression applied to count the users. If no filter " +
                    "expression is given here, the \"User Search Filter\" expression is used to determine the " +
                    "user count. The format and interpretation of filter follows RFC 2254." +
                    "<p>Note: The user count is relevant for the product license. This filter should therefore " +
                    "describe the set of users who should be able to authenticate by Airlock IAM.</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private LdapSearchFilter userCountSearchFilter;

    @PluginListProperty(
            optional = true,
            description = "This property defines a list of UserChangeEventListeners that listen to one or more " +
                    "events posted by a user persister and perform corresponding actions, " +
                    "e.g. to keep consistency with other tables.")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UserChangeEventListener> userChangeEventListeners;

    @PluginListProperty(description = "A list of plugins mapping ldap failure messages (exception message returned by the LDAP directory " +
                    "in case of bind failures) to authentication result types.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<LdapAuthenticationFailureMapper> ldapFailureMappers;

    // -1 when taken from the configuration default. An unset builder value is 0 instead, because
    // the field is a primitive int.
    @IntegerProperty(description = "Optional LDAP result code value that should be "
                    + "treated as password constraint violation.",
            exampleValues = 0x35,
            optional = true,
            defaultValue = -1)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @SuppressWarnings("PMD.ImmutableField")
    private int constraintViolationResultCode;

    // Returned by usePasswordModifyExtendedOperation(); by the description, the passwordAttribute
    // setting is ignored when this is on.
    @BooleanProperty(
            displayName = "Use Password Modify Extended Operation",
            description = "If enabled, an 'LDAP Password Modify Extended Operation' is used instead of a modify " +
                          "request to change or reset a user password. Please refer to RFC-3062 for further information.",
            defaultValue = "false",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean passwordModifyExtendedOperation;

    // Builder constructor: copies each argument into the field of the same name, in declaration
    // order. It checks nothing, fills in no defaults and does not create the service or the
    // filters, so the static validators and activate() are still needed.
    @Builder
    public LdapConnector(PoolingLDAPInterface connectionPool, String usernameAttribute, String credentialDataAttribute,
            List<String> userContainerNodes, LdapSearchContext.SearchLevel userSearchScope, String userSearchFilter,
            Pattern usernameConversionPattern, String usernameConversionReplacement, String insertDnTemplate,
            String userInsertTree, List<String> insertObjectClasses, String defaultAuthMethod,
            String defaultNextAuthMethod, List<LdapAttribute> additionalInsertData, String passwordAttribute,
            Integer passwordValidityDays, int maximumWrongOldPasswords, String forcePasswordChangeAttribute,
            String orderPasswordAttribute, String passwordOrderUserAttribute, String passwordOrderDateAttribute,
            String latestPasswordChangeDateAttribute, String nextEnforcedPasswordChangeDateAttribute,
            String passwordGenerationDateAttribute, String passwordDeliveryDateAttribute,
            String failedPasswordResetsAttribute, List<String> otherCredentialsDeliveryTimestampAttributes,
            String authMethodAttribute, String nextAuthMethodAttribute, String authMigrationDateAttribute,
            String validAttribute, String notValidBeforeAttribute, String notValidAfterAttribute,
            String failedLoginsAttribute, String failedTokenCountsAttribute,
            String failedLoginsBeforeLatestSuccessfulLoginAttribute, String totalLoginsAttribute,
            String latestLoginAttemptAttribute, String latestSuccessfulLoginAttribute,
            String secondLatestSuccessfulLoginAttribute, String firstLoginAttribute, String unlockAttemptsAttribute,
            String latestUnlockAttemptAttribute, String selfRegisteredAttribute, String selfRegistrationDateAttribute,
            String channelVerificationResendsAttribute, String lastGSIDValueAttribute, String lastGSIDDateAttribute,
            String secretQuestionsEnabledAttribute, List<String> contextDataAttributes, List<String> readOnlyAttributes,
            List<String> binaryAttributes, String userDNContextDataAttribute, Integer maxFailedLogins,
            String lockedAttribute, String lockReasonAttribute, String lockDateAttribute, List<String> staticRoles,
            String rolesAttribute, boolean rolesEditable, String rolesAttributeRdn, int rolesNestedResolutionDepth,
            boolean rolesNestedResolutionTopOnly, String rolesSearchBase,
            LdapSearchContext.SearchLevel rolesSearchLevel, String rolesSearchFilter, String rolesSearchAttribute,
            String userAttributeInRolesForRoleUpdate, String rolesAttributeInUserForRoleUpdate,
            List<Pattern> roleFilters, boolean matchRolesCaseSensitive, List<String> attributesToRequest,
            boolean updateLoginStatistics, Integer searchResultPageSize, String specialDateTimePattern,
            boolean specialDateTimePatternUseLocalTimezone, boolean suppressSubstringSearch,
            LdapSearchFilter userCountSearchFilter, List<UserChangeEventListener> userChangeEventListeners,
            List<LdapAuthenticationFailureMapper> ldapFailureMappers, int constraintViolationResultCode,
            boolean passwordModifyExtendedOperation) {
        this.connectionPool = connectionPool;
        this.usernameAttribute = usernameAttribute;
        this.credentialDataAttribute = credentialDataAttribute;
        this.userContainerNodes = userContainerNodes;
        this.userSearchScope = userSearchScope;
        this.userSearchFilter = userSearchFilter;
        this.usernameConversionPattern = usernameConversionPattern;
        this.usernameConversionReplacement = usernameConversionReplacement;
        this.insertDnTemplate = insertDnTemplate;
        this.userInsertTree = userInsertTree;
        this.insertObjectClasses = insertObjectClasses;
        this.defaultAuthMethod = defaultAuthMethod;
        this.defaultNextAuthMethod = defaultNextAuthMethod;
        this.additionalInsertData = additionalInsertData;
        this.passwordAttribute = passwordAttribute;
        this.passwordValidityDays = passwordValidityDays;
        this.maximumWrongOldPasswords = maximumWrongOldPasswords;
        this.forcePasswordChangeAttribute = forcePasswordChangeAttribute;
        this.orderPasswordAttribute = orderPasswordAttribute;
        this.passwordOrderUserAttribute = passwordOrderUserAttribute;
        this.passwordOrderDateAttribute = passwordOrderDateAttribute;
        this.latestPasswordChangeDateAttribute = latestPasswordChangeDateAttribute;
        this.nextEnforcedPasswordChangeDateAttribute = nextEnforcedPasswordChangeDateAttribute;
        this.passwordGenerationDateAttribute = passwordGenerationDateAttribute;
        this.passwordDeliveryDateAttribute = passwordDeliveryDateAttribute;
        this.failedPasswordResetsAttribute = failedPasswordResetsAttribute;
        this.otherCredentialsDeliveryTimestampAttributes = otherCredentialsDeliveryTimestampAttributes;
        this.authMethodAttribute = authMethodAttribute;
        this.nextAuthMethodAttribute = nextAuthMethodAttribute;
        this.authMigrationDateAttribute = authMigrationDateAttribute;
        this.validAttribute = validAttribute;
        this.notValidBeforeAttribute = notValidBeforeAttribute;
        this.notValidAfterAttribute = notValidAfterAttribute;
        this.failedLoginsAttribute = failedLoginsAttribute;
        this.failedTokenCountsAttribute = failedTokenCountsAttribute;
        this.failedLoginsBeforeLatestSuccessfulLoginAttribute = failedLoginsBeforeLatestSuccessfulLoginAttribute;
        this.totalLoginsAttribute = totalLoginsAttribute;
        this.latestLoginAttemptAttribute = latestLoginAttemptAttribute;
        this.latestSuccessfulLoginAttribute = latestSuccessfulLoginAttribute;
        this.secondLatestSuccessfulLoginAttribute = secondLatestSuccessfulLoginAttribute;
        this.firstLoginAttribute = firstLoginAttribute;
        this.unlockAttemptsAttribute = unlockAttemptsAttribute;
        this.latestUnlockAttemptAttribute = latestUnlockAttemptAttribute;
        this.selfRegisteredAttribute = selfRegisteredAttribute;
        this.selfRegistrationDateAttribute = selfRegistrationDateAttribute;
        this.channelVerificationResendsAttribute = channelVerificationResendsAttribute;
        this.lastGSIDValueAttribute = lastGSIDValueAttribute;
        this.lastGSIDDateAttribute = lastGSIDDateAttribute;
        this.secretQuestionsEnabledAttribute = secretQuestionsEnabledAttribute;
        this.contextDataAttributes = contextDataAttributes;
        this.readOnlyAttributes = readOnlyAttributes;
        this.binaryAttributes = binaryAttributes;
        this.userDNContextDataAttribute = userDNContextDataAttribute;
        this.maxFailedLogins = maxFailedLogins;
        this.lockedAttribute = lockedAttribute;
        this.lockReasonAttribute = lockReasonAttribute;
        this.lockDateAttribute = lockDateAttribute;
        this.staticRoles = staticRoles;
        this.rolesAttribute = rolesAttribute;
        this.rolesEditable = rolesEditable;
        this.rolesAttributeRdn = rolesAttributeRdn;
        this.rolesNestedResolutionDepth = rolesNestedResolutionDepth;
        this.rolesNestedResolutionTopOnly = rolesNestedResolutionTopOnly;
        this.rolesSearchBase = rolesSearchBase;
        this.rolesSearchLevel = rolesSearchLevel;
        this.rolesSearchFilter = rolesSearchFilter;
        this.rolesSearchAttribute = rolesSearchAttribute;
        this.userAttributeInRolesForRoleUpdate = userAttributeInRolesForRoleUpdate;
        this.rolesAttributeInUserForRoleUpdate = rolesAttributeInUserForRoleUpdate;
        this.roleFilters = roleFilters;
        this.matchRolesCaseSensitive = matchRolesCaseSensitive;
        this.attributesToRequest = attributesToRequest;
        this.updateLoginStatistics = updateLoginStatistics;
        this.searchResultPageSize = searchResultPageSize;
        this.specialDateTimePattern = specialDateTimePattern;
        this.specialDateTimePatternUseLocalTimezone = specialDateTimePatternUseLocalTimezone;
        this.suppressSubstringSearch = suppressSubstringSearch;
        this.userCountSearchFilter = userCountSearchFilter;
        this.userChangeEventListeners = userChangeEventListeners;
        this.ldapFailureMappers = ldapFailureMappers;
        this.constraintViolationResultCode = constraintViolationResultCode;
        this.passwordModifyExtendedOperation = passwordModifyExtendedOperation;
    }

    // Cross-property checks run one after another, and the first one that fails ends validation
    // with its exception. For example, a bad user filter is reported even if the lock settings are
    // also inconsistent. The validationEnvironment parameter is not used here.
    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
                                             ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {

        // Only the syntax of the user search filter is checked here; building the actual filter
        // objects waits until activation.
        checkLdapSearchFilterSyntax(config, env, context);

        // The next three checks are shared with the other LDAP persister classes and receive this
        // plugin's field names so they read the right properties.
        LdapPersisterBase.checkDateFormatString(SPECIAL_DATE_TIME_PATTERN_FIELD, config, env, context);
        LdapUserPersister.checkContextDataDnStorage(config, env, context, USER_DN_CONTEXT_DATA_ATTRIBUTE_FIELD, CONTEXT_DATA_ATTRIBUTES_FIELD);
        LdapUserPersister.checkNestedRoleResolutionConfiguration(config, env, context, ROLES_ATTRIBUTE_FIELD, ROLES_NESTED_RESOLUTION_DEPTH_FIELD, ROLES_NESTED_RESOLUTION_TOP_ONLY_FIELD);
        checkRoleEditabilityConfigConstraints(config, env, context);
        checkLockUserSettings(config, env, context);
    }

    // Example: maxFailedLogins = 3, failedLoginsAttribute = "failedLogins", lockedAttribute blank.
    // The first test passes, the second throws, and both errors are attached to the
    // maxFailedLogins property rather than the missing attribute.
    private static void checkLockUserSettings(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        Integer maxFailedLogins = effectiveIntegerConfigValue(config, MAX_FAILED_LOGINS_FIELD, env, context);

        // Null or a non-positive value means locking is off, so neither attribute is required.
        if (maxFailedLogins != null && maxFailedLogins > 0) {
            if (isBlank(effectiveStringConfigValue(config, FAILED_LOGIN_ATTRIBUTE_FIELD, env, context))) {
                throw new PropertyConstraintViolationException(
                        MAX_FAILED_LOGINS_FIELD,
                        config, env, context,
                        "User locking is turned on (maximum failed logins > 0) " +
                                "but the number of failed logins is not tracked (no failed logins attribute defined). " +
                                "Please provide a failed logins attribute or turn off user locking.");
            }
            if (isBlank(effectiveStringConfigValue(config, LOCKED_ATTRIBUTE_FIELD, env, context))) {
                throw new PropertyConstraintViolationException(
                        MAX_FAILED_LOGINS_FIELD,
                        config, env, context,
                        "User locking is turned on (maximum failed logins > 0) " +
                                "but the locked state is not tracked (no locked attribute defined). " +
                                "Please provide a locked attribute or turn off user locking.");
            }
        }
    }

    // Parses the trimmed user search filter with the UnboundID Filter parser and turns a parse
    // error into a property violation on userSearchFilter.
    private static void checkLdapSearchFilterSyntax(PluginConfiguration config,
                                                    ConfigurationEnvironment env,
                                                    ConfigurationContext context) throws ConfigurationException {

        String filterString = LdapSearchFilter.trimFilter(effectiveStringConfigValue(config, USER_SEARCH_FILTER_FIELD, env, context));
        // An empty filter is not parsed here.
        if (StringUtils.isNotEmpty(filterString)) {
            try {
                // The parsed filter is discarded; only a thrown LDAPException matters. Its message
                // is appended to the violation text, and the exception is kept as the cause.
                Filter.create(filterString);
            } catch (LDAPException e) {
                throw new PropertyConstraintViolationException(USER_SEARCH_FILTER_FIELD,
                        config, env, context,
                        "Filter string invalid: " + e.getMessage(), e);
            }
        }
    }

    // Public so other classes can reuse these role rules. The checks run in a fixed order and the
    // first violation is thrown. The last three calls rotate the same three names so that
    // whichever of search base, filter or attribute is set, the other two are required.
    public static void checkRoleEditabilityConfigConstraints(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConfigurationException {
        boolean rolesEditable = effectiveBooleanPropertyValue(config, ROLES_EDITABLE_FIELD, env, context);
        String rolesAttribute = effectiveStringConfigValue(config, ROLES_ATTRIBUTE_FIELD, env, context);
        // Looked up by the literal "rolesAttribute", which equals ROLES_ATTRIBUTE_FIELD.
        String rolesAttributeDisplayName = propertyDisplayName(config, "rolesAttribute");

        checkThatWritableAttributeIsNotReadOnly(config, env, context, rolesEditable, rolesAttribute, rolesAttributeDisplayName);
        checkThatPropertiesAreNotSetIfRolesAreEditable(config, env, context, rolesEditable);
        checkThatOnlyOneVariantOfWritingRolesIsConfigured(config, env, context, rolesEditable, rolesAttribute, rolesAttributeDisplayName);
        checkIfUserAttributeInRolesForRoleUpdateIsNecessary(config, env, context, rolesEditable);
        // Example: only rolesSearchFilter is set. The first call finds rolesSearchBase blank and
        // reports nothing. The second reports both rolesSearchBase and rolesSearchAttribute in one
        // exception. The third is never reached.
        checkThatPropertyConfiguredAndDependentPropertiesAreNotNull(config, env, context, "rolesSearchBase", "rolesSearchFilter", "rolesSearchAttribute");
        checkThatPropertyConfiguredAndDependentPropertiesAreNotNull(config, env, context, "rolesSearchFilter", "rolesSearchBase", "rolesSearchAttribute");
        checkThatPropertyConfiguredAndDependentPropertiesAreNotNull(config, env, context, "rolesSearchAttribute", "rolesSearchFilter", "rolesSearchBase");
    }

    // Applies only when roles are editable and a roles attribute is set. Writing roles into an
    // attribute listed as read-only would contradict the read-only list, so it is rejected on the
    // rolesAttribute property.
    private static void checkThatWritableAttributeIsNotReadOnly(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, boolean rolesEditable, String rolesAttribute, String rolesAttributeDisplayName) throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        if (rolesEditable) {
            List<String> roAttrs = effectiveStringListConfigValue(config, READ_ONLY_ATTRIBUTES_FIELD, env, context);
            // List.contains compares with equals: "Roles" in the read-only list does not match a
            // rolesAttribute of "roles".
            if (isNotBlank(rolesAttribute) && roAttrs.contains(rolesAttribute)) {
                throw new PropertyConstraintViolationException(ROLES_ATTRIBUTE_FIELD,
                        config, env, context,
                        "If roles are editable, the roles attribute \"" + rolesAttributeDisplayName + "\" must not be in the list of read-only attributes.");
            }
        }
    }

    // Editable roles rule out RDN extraction and nested resolution. Example: rolesEditable true
    // with rolesNestedResolutionDepth = 2 throws on rolesEditable, even with no RDN set.
    private static void checkThatPropertiesAreNotSetIfRolesAreEditable(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, boolean rolesEditable) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        if (rolesEditable &&
                (isNotBlank(effectiveStringConfigValue(config, LdapConnector.ROLES_ATTRIBUTE_RDN_FIELD, env, context))
                        || effectiveIntegerConfigValue(config, LdapConnector.ROLES_NESTED_RESOLUTION_DEPTH_FIELD, env, context) > 0)) {
            throw new PropertyConstraintViolationException(ROLES_EDITABLE_FIELD,
                    config, env, context,
                    "If user roles are editable, \"" + propertyDisplayName(config, LdapConnector.ROLES_ATTRIBUTE_RDN_FIELD) + "\", " +
                            "and \"" + propertyDisplayName(config, LdapConnector.ROLES_NESTED_RESOLUTION_DEPTH_FIELD) + "\" must not be set.");
        }
    }

    // Only editable roles need a single write target. With rolesEditable false, both
    // rolesAttribute and rolesSearchBase may be set for reading. The exception marks both
    // properties.
    private static void checkThatOnlyOneVariantOfWritingRolesIsConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, boolean rolesEditable, String rolesAttribute, String rolesAttributeDisplayName) throws PropertyConfigurationException {
        String rolesSearchBase = effectiveStringConfigValue(config, ROLES_SEARCH_BASE_FIELD, env, context);
        String rolesSearchBaseDisplayName = propertyDisplayName(config, ROLES_SEARCH_BASE_FIELD);
        if (rolesEditable && isNotBlank(rolesAttribute) && isNotBlank(rolesSearchBase)) {
            String msg = String.format("It is only allowed to configure either \"%s\" or \"%s\" to write roles.", rolesAttributeDisplayName, rolesSearchBaseDisplayName);
            throw new PropertyConfigurationException(config, env, context, msg, ROLES_ATTRIBUTE_FIELD, ROLES_SEARCH_BASE_FIELD);
        }
    }

    // Keeps rolesSearchBase and userAttributeInRolesForRoleUpdate paired when roles are editable.
    // A base without the member attribute gives no way to write membership, and the member
    // attribute without a base has no role entries to write to.
    private static void checkIfUserAttributeInRolesForRoleUpdateIsNecessary(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, boolean rolesEditable) throws PropertyConfigurationException {
        String userAttrInRolesForUpdate = effectiveStringConfigValue(config, USER_ATTR_IN_ROLES_FOR_UPDATE_FIELD, env, context);
        String userAttrInRolesForUpdateDisplayName = propertyDisplayName(config, USER_ATTR_IN_ROLES_FOR_UPDATE_FIELD);
        String rolesSearchBase = effectiveStringConfigValue(config, ROLES_SEARCH_BASE_FIELD, env, context);
        String rolesSearchBaseDisplayName = propertyDisplayName(config, ROLES_SEARCH_BASE_FIELD);

        if (rolesEditable) {
            if (isNotBlank(rolesSearchBase) && isBlank(userAttrInRolesForUpdate)) {
                String msg = String.format("If \"%s\" is configured and roles are editable, the property \"%s\" must be set.", rolesSearchBaseDisplayName, userAttrInRolesForUpdateDisplayName);
                throw new PropertyConfigurationException(config, env, context, msg, ROLES_SEARCH_BASE_FIELD, USER_ATTR_IN_ROLES_FOR_UPDATE_FIELD);
            }
            if (isBlank(rolesSearchBase) && isNotBlank(userAttrInRolesForUpdate)) {
                // Same message template as above with the two display names swapped, so the text
                // names the property that is set first.
                String msg = String.format("If \"%s\" is configured and roles are editable, the property \"%s\" must be set.", userAttrInRolesForUpdateDisplayName, rolesSearchBaseDisplayName);
                throw new PropertyConfigurationException(config, env, context, msg, USER_ATTR_IN_ROLES_FOR_UPDATE_FIELD, ROLES_SEARCH_BASE_FIELD);
            }
        }
    }

    // Collects every blank dependent before throwing, so a single message names all missing
    // properties. Example: property rolesSearchBase set, rolesSearchFilter and
    // rolesSearchAttribute blank gives "...the properties \"<filter name>, <attribute name>\" must
    // be configured as well." Both fields are marked.
    private static void checkThatPropertyConfiguredAndDependentPropertiesAreNotNull(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, String property, String... dependentNonNullProperties) throws PropertyConfigurationException {
        List<String> errorFields = new ArrayList<>();

        // Nothing is required when the leading property itself is blank.
        if (isNotBlank(effectiveStringConfigValue(config, property, env, context))) {
            for (String slave : dependentNonNullProperties) {
                if (isBlank(effectiveStringConfigValue(config, slave, env, context))) {
                    errorFields.add(slave);
                }
            }
        }

        if (!errorFields.isEmpty()) {
            List<String> errorFieldDisplayNames = new ArrayList<>();
            for (String s : errorFields) {
                errorFieldDisplayNames.add(propertyDisplayName(config, s));
            }
            // Display names are joined with ", " for the text, while the raw field names go into
            // the exception so each property can be marked.
            throw new PropertyConfigurationException(config, env, context, String.format("If \"%s\" is configured, the properties \"%s\" must be configured as well.",
                    propertyDisplayName(config, property),
                    join(errorFieldDisplayNames, ", ")), errorFields.toArray(String[]::new));
        }
    }

    // Passes the pattern and replacement field names to the shared regex validator, which checks
    // them as a pair.
    @ConfigurationValidator
    static void validateUsernameTransformationPattern(PluginConfiguration config,
                                                      ConfigurationEnvironment env,
                                                      ConfigurationContext context,
                                                      Environment validationEnvironment) throws ConfigurationException {

        RegexValidator.validateRegexWithReplacement(config, env, context,
                USERNAME_CONVERSION_PATTERN_FIELD, USERNAME_CONVERSION_REPLACEMENT_FIELD);
    }

    // Binary attributes only make sense as context data, so each one must also be a context data
    // attribute. Example: contextDataAttributes [sn, photo] with binaryAttributes [photo] passes,
    // and binaryAttributes [jpegPhoto] fails. An empty or unset binary list passes without looking
    // at the context data list.
    @ConfigurationValidator
    static void validateBinaryContextData(PluginConfiguration config,
                                               ConfigurationEnvironment env,
                                               ConfigurationContext context,
                                               Environment validationEnvironment) throws ConfigurationException {

        List<String> contextData = effectiveStringListConfigValue(config, CONTEXT_DATA_ATTRIBUTES_FIELD, env, context);
        List<String> binaryContextData = effectiveStringListConfigValue(config, BINARY_ATTRIBUTES_FIELD, env, context);

        if (!isEmpty(binaryContextData) && !Sets.newHashSet(contextData).containsAll(binaryContextData)) {
            throw new PropertyConstraintViolationException(BINARY_ATTRIBUTES_FIELD,
                    config, env, context,
                    "The binary attributes must be a subset of context data attributes.");
        }
    }

    // Runs after the configuration has been applied. The service is created first because
    // createLdapFilters ends by calling service.updateConfig(); swapping the two lines would
    // dereference a null service.
    @AfterConfigActivation
    void activate() throws InitializeException {
        service = new LdapConnectorService(this);
        createLdapFilters();
    }

    private void createLdapFilters() throws InitializeException {
        try {
            // Plain filter built from the trimmed user search filter expression; getSearchFilter()
            // and getIteratorSearchFilter() return it.
            ldapSearchFilter =
                    pluginBuilder(LdapSearchFilter.LdapSearchFilterBuilder.class).filterExpression(getUserSearchFilter()).build();

            // Per-user filter. Example: user filter "(objectClass=inetOrgPerson)" and
            // usernameAttribute "uid" yield "(&(objectClass=inetOrgPerson)(uid=${userId}))", with
            // the token kept as literal text.
            ldapUserSearchFilter =
                    pluginBuilder(LdapSearchFilter.LdapSearchFilterBuilder.class).filterExpression(
                            Filter.createANDFilter(Filter.create(getUserSearchFilter()),
                                    Filter.createEqualityFilter(usernameAttribute, "${userId}")).toString()).build();
        } catch (LDAPException e) {
            // Parse failures stop activation, and the exception carries the trimmed expression
            // that failed.
            throw new InitializeException("Invalid LDAP search expression \"" + getUserSearchFilter() +
                    "\": " + e.getMessage(), e);
        }
        // Runs only after both filter fields are assigned, so anything updateConfig reads through
        // the getters sees the new filters instead of null.
        service.updateConfig();
    }

    // AUTHENTICATOR

    @Override
    public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
        // The authenticator methods pass their arguments to the service unchanged and return its
        // result, so their behaviour is defined there.
        return service.getAuthenticationSession();
    }

    @Override
    public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials)
            throws AuthenticatorException {
        return service.authenticate(session, credentials);
    }

    @Override
    public AuthPluginContextValue authPluginClassContextValue() {
        // A constant, not read from the service, so this method works even before activation.
        return LegacyAuthPluginContextValue.LDAP_CONNECTOR;
    }

    @Override
    public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials,
                                              Optional<PersistentUser> userData) throws AuthenticatorException {
        // The optional user data is forwarded as received, empty or not.
        return service.getNextResult(session, credentials, userData);
    }

    @Override
    public AuthUserBean getPersistentUserByName(String name) throws NotUniqueException, NotFoundException,
            PersisterException {
        // The persister lookups and stores also go straight to the service and keep its NotFound,
        // NotUnique and PersisterException signals.
        return service.getPersistentUserByName(name);
    }

    @Override
    public void makeUserPersistent(PersistentUser persistentUser) throws NotFoundException, NotUniqueException,
            PersisterException {
        service.makeUserPersistent(persistentUser);
    }

    // PASSWORD SERVICE

    @Override
    public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
        // Check with side effects and check without them map to two distinct service methods;
        // routing one to the other would change whether statistics are updated.
        return service.checkPassword(userId, password);
    }

    @Override
    public PasswordCheckResult checkPasswordWithoutSideEffects(String userId, String password)
            throws PasswordServiceException {
        return service.checkPasswordWithoutSideEffects(userId, password);
    }

    @Override
    public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword, PasswordService.PasswordChangeContext context)
            throws PasswordServiceException {
        return service.changePassword(userId, oldPassword, newPassword, context);
    }

    @Override
    public PasswordChangeResult changePasswordWithoutSideEffects(String userId, String oldPassword, String newPassword, PasswordService.PasswordChangeContext context)
            throws PasswordServiceException {
        // Note the service method name is singular (changePasswordWithoutSideEffect) while the
        // interface method is plural.
        return service.changePasswordWithoutSideEffect(userId, oldPassword, newPassword, context);
    }

    @Override
    public PasswordResetResult resetPassword(String userId, String newPassword, PasswordService.PasswordResetContext context)
            throws PasswordServiceException {
        // The reset context is passed through untouched.
        return service.resetPassword(userId, newPassword, context);
    }

    @Override
    public void setPasswordPolicy(PasswordPolicy policy) throws PasswordServiceException {
        // The policy is handed to the service; this class keeps no copy.
        service.setPasswordPolicy(policy);
    }

    // USER_PERSISTER

    @Override
    public List<String> getAllUserIds() throws PersisterException {
        // The user-id listing and matching methods forward without changing the arguments or their
        // order.
        return service.getAllUserIds();
    }

    @Override
    public List<String> getMatchingUserIds(String[] contextDataCols,
                                           String value,
                                           SearchStrategy strategy,
                                           boolean includeUserId)
            throws PersisterException {
        return service.getMatchingUserIds(contextDataCols, value, strategy, includeUserId);
    }

    // EXTENDED_USER_PERSISTER

    @Override
    public void deleteUser(String username) throws NotFoundException,
            NotUniqueException, PersisterException {
        // Delete, undelete, insert and rename forward to the service, which decides how each maps
        // onto directory operations.
        service.deleteUser(username);
    }

    @Override
    public boolean undeleteUser(String username) throws NotUniqueException,
            PersisterException {
        // The boolean result is the service's own answer.
        return service.undeleteUser(username);
    }

    @Override
    public void insertUser(PersistentUser user) throws NotUniqueException, PersisterException {
        service.insertUser(user);
    }

    @Override
    public void changeUsername(String oldUsername, String newUsername)
            throws NotFoundException, NotUniqueException, PersisterException, NotImplementedException {
        // NotImplementedException is part of the signature, so the service may refuse a rename.
        service.changeUsername(oldUsername, newUsername);
    }

    // CREDENTIAL_PERSISTER

    @Override
    public CredentialBean getPersistentCredentialByUsername(String username)
            throws NotUniqueException, NotFoundException, PersisterException {
        // The credential persister methods forward to the service; only the single string
        // credential attribute is configured for it.
        return service.getPersistentCredentialByUsername(username);
    }

    @Override
    public void makeCredentialPersistent(String username, CredentialBean credential)
            throws NotFoundException, NotUniqueException, PersisterException {
        service.makeCredentialPersistent(username, credential);
    }

    // LICENSE_USER_COUNTER

    @Override
    public int getEfficientUserCountLimit() {
        // The license counting methods forward to the service.
        return service.getEfficientUserCountLimit();
    }

    @Override
    public int countLicenseRelevantUsers() throws PersisterException {
        return service.countLicenseRelevantUsers();
    }

    @Override
    public int countMatchingUsers(Filter filter) throws LDAPException {
        // Unlike the persister methods, this propagates LDAPException directly to the caller.
        return service.countMatchingUsers(filter);
    }

    // DirectoryConnector

    @Override
    public Stream<SearchResultEntry> getLdapEntriesBySearch(List<String> attributes, Filter filter) {
        // The stream comes straight from the service; this method neither collects nor closes it.
        return service.getLdapEntriesBySearch(attributes, filter);
    }

    @Override
    @Nonnull
    public AuthUserBeanImpl convertToUser(SearchResultEntry ldapUserEntry) {
        // Marked @Nonnull, which promises the service returns a user for every entry passed in.
        return service.convertToUser(ldapUserEntry);
    }

    // LdapConnectorConfig

    @Override
    public String getSerialAttribute() {
        // The serial, binary credential, active, delivery, generation, next-credential and order
        // getters have no backing property in this plugin and return null.
        return null;
    }

    @Override
    public String getStringCredentialDataAttribute() {
        return credentialDataAttribute;
    }

    @Override
    public String getBinaryCredentialDataAttribute() {
        return null;
    }

    @Override
    public String getActiveAttribute() {
        return null;
    }

    @Override
    public String getDeliveryDateAttribute() {
        return null;
    }

    @Override
    public String getGenerationDateAttribute() {
        return null;
    }

    @Override
    public String getNextSerialAttribute() {
        return null;
    }

    @Override
    public String getNextStringCredentialDataAttribute() {
        return null;
    }

    @Override
    public String getNextBinaryCredentialDataAttribute() {
        return null;
    }

    @Override
    public String getNextDeliveryDateAttribute() {
        return null;
    }

    @Override
    public String getNextGenerationDateAttribute() {
        return null;
    }

    @Override
    public String getOrderedAttribute() {
        return null;
    }

    @Override
    public String getOrderedUserAttribute() {
        return null;
    }

    @Override
    public String getOrderedDateAttribute() {
        return null;
    }

    @Override
    public List<String> getOtherCredentialsDeliveryDatesAttributes() {
        // The one credential-related list that is configured; it returns
        // otherCredentialsDeliveryTimestampAttributes.
        return otherCredentialsDeliveryTimestampAttributes;
    }

    @Override
    public String getUpdateDnTemplate() {
        // There is no update DN template property; null is returned.
        return null;
    }

    @Override
    public String getNextAuthMethodAttribute() {
        return nextAuthMethodAttribute;
    }

    @Override
    public String getAuthMethodAttribute() {
        return authMethodAttribute;
    }

    @Override
    public String getDefaultAuthMethod() {
        return defaultAuthMethod;
    }

    @Override
    public String getDefaultNextAuthMethod() {
        return defaultNextAuthMethod;
    }

    @Override
    public List<LdapAttribute> getAdditionalInsertData() {
        return additionalInsertData;
    }

    @Override
    public String getAuthMigrationDateAttribute() {
        return authMigrationDateAttribute;
    }

    @Override
    public String getFailedLoginBeforeLatestSuccessfulLoginAttribute() {
        return failedLoginsBeforeLatestSuccessfulLoginAttribute;
    }

    @Override
    public String getFailedTokenCountsAttribute() {
        return failedTokenCountsAttribute;
    }

    @Override
    public String getTotalLoginsAttribute() {
        return totalLoginsAttribute;
    }

    @Override
    public String getUnlockAttemptsAttribute() {
        return unlockAttemptsAttribute;
    }

    @Override
    public String getSelfRegisteredAttribute() {
        return selfRegisteredAttribute;
    }

    @Override
    public String getSelfRegistrationDateAttribute() {
        return selfRegistrationDateAttribute;
    }

    @Override
    public String getChannelVerificationResendsAttribute() {
        return channelVerificationResendsAttribute;
    }

    @Override
    public String getLastGSIDDateAttribute() {
        return lastGSIDDateAttribute;
    }

    @Override
    public String getLastGSIDValueAttribute() {
        return lastGSIDValueAttribute;
    }

    @Override
    public String getSecretQuestionsEnabledAttribute() {
        return secretQuestionsEnabledAttribute;
    }

    @Override
    public boolean isActiveDirectoryLockedFlagSupported() {
        // The directory-specific flag getters in this class return false, and the matching integer
        // getter returns -1, because this plugin has no properties for those behaviours.
        return false;
    }

    @Override
    public String getLockedAttribute() {
        return lockedAttribute;
    }

    @Override
    public String getLockReasonAttribute() {
        return lockReasonAttribute;
    }

    @Override
    public String getLockDateAttribute() {
        return lockDateAttribute;
    }

    @Override
    public boolean isActiveDirectoryDisabledFlagSupported() {
        return false;
    }

    @Override
    public String getValidAttribute() {
        return validAttribute;
    }

    @Override
    public String getNotValidBeforeAttribute() {
        return notValidBeforeAttribute;
    }

    @Override
    public String getNotValidAfterAttribute() {
        return notValidAfterAttribute;
    }

    @Override
    public boolean isActiveDirectoryEnforcePasswordChangeFlagSupported() {
        return false;
    }

    @Override
    public String getForcePasswordChangeAttribute() {
        return forcePasswordChangeAttribute;
    }

    @Override
    public String getOrderPasswordAttribute() {
        return orderPasswordAttribute;
    }

    @Override
    public String getPasswordOrderUserAttribute() {
        return passwordOrderUserAttribute;
    }

    @Override
    public String getPasswordOrderDateAttribute() {
        return passwordOrderDateAttribute;
    }

    @Override
    public String getPasswordGenerationDateAttribute() {
        return passwordGenerationDateAttribute;
    }

    @Override
    public String getPasswordDeliveryDateAttribute() {
        return passwordDeliveryDateAttribute;
    }

    @Override
    public String getLatestPasswordChangeDateAttribute() {
        return latestPasswordChangeDateAttribute;
    }

    @Override
    public String getNextEnforcedPasswordChangeDateAttribute() {
        return nextEnforcedPasswordChangeDateAttribute;
    }

    @Override
    public String getFailedPasswordResetsAttribute() {
        return failedPasswordResetsAttribute;
    }

    @Override
    public String getLatestLoginAttemptAttribute() {
        return latestLoginAttemptAttribute;
    }

    @Override
    public String getLatestSuccessfulLoginAttribute() {
        return latestSuccessfulLoginAttribute;
    }

    @Override
    public String getSecondLatestSuccessfulLoginAttribute() {
        return secondLatestSuccessfulLoginAttribute;
    }

    @Override
    public String getFirstLoginAttribute() {
        return firstLoginAttribute;
    }

    @Override
    public String getLatestUnlockAttemptAttribute() {
        return latestUnlockAttemptAttribute;
    }

    @Override
    public boolean isPasswordAttributeIsString() {
        // Fixed at false; this plugin has no property to mark the password attribute as a string.
        return false;
    }

    @Override
    public boolean isAdLikePasswordHandling() {
        return false;
    }

    @Override
    public String getInsertDnTemplate() {
        // Example: usernameAttribute "uid", no template, no insert tree, userContainerNodes
        // ["ou=people,o=test", "ou=staff,o=test"] yields "uid=${userId},ou=people,o=test". With
        // userInsertTree "ou=users,ou=${company},dc=com" it yields
        // "uid=${userId},ou=users,ou=${company},dc=com", with both placeholders left in.
        if (StringUtils.isBlank(insertDnTemplate)) {
            // getFirst() relies on userContainerNodes holding at least one element, which its
            // minElements = 1 guarantees only for validated configuration.
            String insertTree = StringUtils.isBlank(userInsertTree) ? userContainerNodes.getFirst() : userInsertTree;
            return usernameAttribute + "=${userId}," + insertTree;
        } else {
            return insertDnTemplate;
        }
    }

    @Override
    public List<String> getInsertObjectClasses() {
        return insertObjectClasses;
    }

    @Override
    public String getUseridAttribute() {
        return usernameAttribute;
    }

    @Override
    public int getSearchResultPageSize() {
        // Unboxes with a null guard. Example: unset gives 0, and 500 gives 500.
        return searchResultPageSize == null ? 0 : searchResultPageSize;
    }

    @Override
    public boolean isSuppressSubstringSearch() {
        return suppressSubstringSearch;
    }

    @Override
    public boolean isRolesNestedResolutionTopOnly() {
        return rolesNestedResolutionTopOnly;
    }

    @Override
    public LdapSearchFilter getUserCountSearchFilter() {
        return userCountSearchFilter;
    }

    private String getUserSearchFilter() {
        // Private helper used both for building the filters and for the activation error text, so
        // the message shows the same trimmed expression that was parsed.
        return LdapSearchFilter.trimFilter(userSearchFilter);
    }

    @Override
    public int getRolesNestedResolutionDepth() {
        return rolesNestedResolutionDepth;
    }

    @Override
    public String getRolesAttributeRdn() {
        return rolesAttributeRdn;
    }

    @Override
    public List<String> getOtherCredentialsDeliveryTimestampAttributes() {
        // Returns null rather than the configured list; the delivery attributes are exposed by
        // getOtherCredentialsDeliveryDatesAttributes().
        return null;
    }

    // LdapUserPersisterConfig

    @Override
    public String getUserDNContextDataAttribute() {
        // Only null triggers the fallback. Example: unset gives "__user_dn", and "dn" gives "dn".
        // An empty string is returned as is.
        return userDNContextDataAttribute == null ? INTERNAL_USER_DN_CONTEXT_DATA_ATTRIBUTE : userDNContextDataAttribute;
    }

    @Override
    public String getRolesSearchBase() {
        return rolesSearchBase;
    }

    @Override
    public LdapSearchContext.SearchLevel getRolesSearchLevel() {
        return rolesSearchLevel;
    }

    @Override
    public String getRolesSearchAttribute() {
        return rolesSearchAttribute;
    }

    @Override
    public String getRolesSearchFilter() {
        // Trimmed on each call.
        return LdapSearchFilter.trimFilter(rolesSearchFilter);
    }

    // LDAP_BIND_NAME_PROVIDER

    @Override
    public LdapSearchFilter getIteratorSearchFilter() {
        // Same object as getSearchFilter(); iteration and search use one filter.
        return ldapSearchFilter;
    }

    @Override
    public String getBindDnTemplate() {
        return null;
    }

    @Override
    public LdapSearchFilter getSearchFilter() {
        return ldapSearchFilter;
    }

    @Override
    public LdapSearchFilter getSearchFilterWithUserIdToken() {
        // The filter that still contains the ${userId} token, built on activation; null before
        // that.
        return ldapUserSearchFilter;
    }

    @Override
    @Nullable
    public String getUserAttributeInRolesForRoleUpdate() {
        return userAttributeInRolesForRoleUpdate;
    }

    @Override
    @Nullable
    public String getRolesAttributeInUserForRoleUpdate() {
        return rolesAttributeInUserForRoleUpdate;
    }

    @Override
    public String getSearchAttrName() {
        // Both this and getUserIdAttributeName() return usernameAttribute, the same value as
        // getUseridAttribute().
        return usernameAttribute;
    }

    @Override
    public String getUserIdAttributeName() {
        return usernameAttribute;
    }

    // LdapConnectorConfig

    @Override
    public List<Pattern> getRoleFilters() {
        return roleFilters;
    }

    @Override
    public String getSpecialDateTimePattern() {
        return specialDateTimePattern;
    }

    @Override
    public List<String> getReadOnlyAttributes() {
        return readOnlyAttributes;
    }

    @Override
    public boolean isSpecialDateTimePatternUseLocalTimezone() {
        return specialDateTimePatternUseLocalTimezone;
    }

    @Override
    public List<UserChangeEventListener> getUserChangeEventListeners() {
        return userChangeEventListeners;
    }

    @Override
    public PoolingLDAPInterface getConnectionPool() {
        return connectionPool;
    }

    @Override
    public List<LdapSearchContext> getSearchContexts() {
        // Builds a new list on each call, one context per container node in configured order, all
        // with userSearchScope. A null or empty node list gives an empty list, not null.
        List<LdapSearchContext> res = new ArrayList<>();

        if (isNotEmpty(userContainerNodes)) {
            for (String searchBase : userContainerNodes) {
                res.add(new LdapSearchContext(searchBase, userSearchScope));
            }
        }

        return res;
    }

    @Override
    public List<String> getStaticRoles() {
        return staticRoles;
    }

    @Override
    public Pattern getUsernameConversionPattern() {
        return usernameConversionPattern;
    }

    @Override
    public String getUsernameConversionReplacement() {
        return usernameConversionReplacement;
    }

    @Override
    public List<LdapAuthenticationFailureMapper> getLdapFailureMappers() {
        return ldapFailureMappers;
    }

    @Override
    public boolean isActiveDirectoryCheckPasswordPoliciesForUserInitiatedModification() {
        return false;
    }

    @Override
    public String getPasswordAttribute() {
        return passwordAttribute;
    }

    @Override
    public String getPasswordAttributeForPersister() {
        return null;
    }

    @Override
    public boolean isActiveDirectoryPasswordEncoding() {
        return false;
    }

    @Override
    public int getActiveDirectoryAccountControlOnReset() {
        return -1;
    }

    @Override
    public boolean isActiveDirectoryUnlockUserOnReset() {
        return false;
    }

    @Override
    public boolean isActiveDirectoryResetPwdLastSetForUserInitiatedModification() {
        return false;
    }

    @Override
    public int getConstraintViolationResultCode() {
        return constraintViolationResultCode;
    }

    @Override
    public boolean isDoNotUpdateUserStatistics() {
        // Inverts the stored flag. Example: updateLoginStatistics true returns false, meaning
        // statistics are updated.
        return !updateLoginStatistics;
    }

    @Override
    @Nullable
    public Integer getMaxFailedLogins() {
        // Null means locking is off; see checkLockUserSettings for what a positive value requires.
        return maxFailedLogins;
    }

    @Override
    @Nullable
    public Integer getPasswordValidityDays() {
        return passwordValidityDays;
    }

    @Override
    public int getMaximumWrongOldPasswords() {
        return maximumWrongOldPasswords;
    }

    @Override
    public String getFailedLoginAttribute() {
        return failedLoginsAttribute;
    }

    // ACTIVE DIRECTORY CONFIG

    @Override
    public boolean isObjectGuidAddedToContextData() {
        return false;
    }

    @Override
    public boolean isImmutableIdAddedToContextData() {
        return false;
    }

    // LDAP_USER_CONFIG

    @Override
    public String getRolesAttribute() {
        return rolesAttribute;
    }

    @Override
    public List<String> getContextDataAttributes() {
        return contextDataAttributes;
    }

    @Override
    public UserStore getUserStore() {
        // Goes through LdapUserStore.of on each call, handing it this object as configuration.
        return LdapUserStore.of(this);
    }

    @Override
    public DeletingUserStore getDeletingUserStore() {
        // The deleting and inserting stores are the same user store adapted to a narrower
        // interface, not separate implementations.
        return Adapter.adapt(getUserStore()).to(DeletingUserStore.class);
    }

    @Override
    public InsertingUserStore getInsertingUserStore() {
        return Adapter.adapt(getUserStore()).to(InsertingUserStore.class);
    }

    @Override
    public LdapUserPersisterConfig.RoleEditMode getRoleEditMode() {
        // Precedence order: editable with rolesAttribute gives USER_ROLES, editable with
        // rolesSearchBase gives ADDITIONAL_ROLES, anything else gives READ_ONLY. Example:
        // rolesEditable false with rolesAttribute "roles" is READ_ONLY. The tests are null checks,
        // not blank checks, so an empty rolesAttribute still selects USER_ROLES.
        if (rolesEditable && rolesAttribute != null) {
            return LdapUserPersisterConfig.RoleEditMode.USER_ROLES;
        }
        if (rolesEditable && rolesSearchBase != null) {
            return LdapUserPersisterConfig.RoleEditMode.ADDITIONAL_ROLES;
        }
        return LdapUserPersisterConfig.RoleEditMode.READ_ONLY;
    }

    @Override
    public boolean usePasswordModifyExtendedOperation() {
        return passwordModifyExtendedOperation;
    }

    /** List of explicit attributes to request from the LDAP directory. */
    public List<String> getAttributesToRequest() {
        // Plain public getter with no interface behind it; callers must reach this class directly.
        return attributesToRequest;
    }

    /** List of attributes to be treated as binary attributes instead of String attributes */
    public List<String> getBinaryAttributes() {
        // Plain public getter; the names it returns have already been checked against
        // contextDataAttributes by validateBinaryContextData.
        return binaryAttributes;
    }

    // Testlet behind the user search filter's "Run search" button. It reads the current, possibly
    // unsaved configuration rather than an activated instance, so it works without activate().
    public static class LdapConnectorSearchTestlet extends ActiveDirectorySearchTestlet {

        @Override
        public Testlet.TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env,
                                                 ConfigurationContext context) throws PropertyConfigurationException {

            // The raw configuration values are read through the field constants; the search filter
            // is passed untrimmed to executeSearch.
            PluginConfiguration connectionPoolValue =
                    effectivePluginPropertyValue(config, CONNECTION_POOL_FIELD, env, context);
            List<String> userContainerNodesValue =
                    effectiveStringListConfigValue(config, USER_CONTAINER_NODES_FIELD, env, context);
            // The enum reader returns a general type, and the cast assumes the userSearchScope
            // property holds a SearchLevel.
            LdapSearchContext.SearchLevel searchLevel =
                    (LdapSearchContext.SearchLevel) effectiveConfigEnum(config, USER_SEARCH_SCOPE_FIELD, env, context);
            String searchFilterValue =
                    effectiveStringConfigValue(config, USER_SEARCH_FILTER_FIELD, env, context);
            String usernameAttributeValue =
                    effectiveStringConfigValue(config, USERNAME_ATTRIBUTE_FIELD, env, context);

            // Runs the search through the inherited executeSearch with these five values and the
            // environment.
            return executeSearch(connectionPoolValue, userContainerNodesValue, searchLevel,
                    searchFilterValue, usernameAttributeValue,
                    env, context);
        }

        @Override
        public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {

            // The button is offered only when container nodes exist and a username attribute is
            // set. A PropertyTypeMismatchException while reading them is swallowed and falls
            // through to the parent's own check.
            try {
                String usernameAttributeValue =
                        effectiveStringConfigValue(config, USERNAME_ATTRIBUTE_FIELD, env, context);
                List<String> userContainerNodes =
                        effectiveStringListConfigValue(config, USER_CONTAINER_NODES_FIELD, env, context);

                if (userContainerNodes.isEmpty() || isBlank(usernameAttributeValue)) {
                    return false;
                }
            } catch (PropertyTypeMismatchException e) {
                //ignore
            }

            // Reached after the local checks pass or after a swallowed type mismatch; the parent
            // class then applies its own requirements.
            return super.areRequiredPropertiesConfigured(config, env, context);
        }
    }
}
