package com.taldezo.iam.core.misc.impl.activedirectory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.infrastructure.store.user.ldap.LdapUserStore;
import com.taldezo.iam.core.infrastructure.store.user.ldap.proxy.DirectoryConnector;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.FirstAuthenticationStep;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.authen.compatibility.AuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.compatibility.LegacyAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;
import com.taldezo.iam.core.misc.authen.ldap.LdapAuthenticationFailureMapper;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordRejectedByActiveDirectoryViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.authen.AuthenteeImpl;
import com.taldezo.iam.core.misc.impl.authen.CombinedAuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.EmptyAuthenticationSession;
import com.taldezo.iam.core.misc.impl.authen.ldap.ActiveDirectoryAuthenticationFailureMapper;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.CredentialBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.ldap.LdapPersisterBase;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUpdateUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeUpdateUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.core.misc.persistency.usereventbus.VetoableEvent;
import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.LdapUtils;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.core.misc.util.ldap.SearchScope;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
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
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.validator.RegexValidator;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of a Microsoft Active Directory connector. Supports:
 * <li>Authentication (using the username and password)</li>
 * <li>Password policy checking (using the AD policies unless an external {@link PasswordPolicy} is set)</li>
 * <li>Password changing and resetting</li>
 * <li>Updating persistent user attributes</li>
 * <li>Updating persistent user credential attributes</li>
 */
@SuppressWarnings("NullAway") // configuration values are set via auto injector code
@Plugin(description = "<b>Microsoft Active Directory Connector</b><p><b>General Information</b><br/>" +
        "If a Microsoft Active Directory is used to manage the users, only this Plugin needs to be configured to handle the different user-related directory tasks. This MS AD connector implements the Airlock IAM Plugin interfaces: Authenticator, UserIterator, LicenseUserCounter, UserPersister, CredentialPersister, PasswordService, PasswordPolicy, and PasswordAuthenticator</p>" +
        "<ul>" +
        "<li>Only standard Active Directory user attributes are used. Therefore its not necessary to extend the schema. </li>" +
        "<li>Active Directory features like recursive group membership, password policies and password histories are supported.</li>" +
        "<li>Changing passwords is possible when the connection to the AD is secured using SSL/TLS.</li>" +
        "<li>Multiple AD servers can be configured for failover or load balancing.</li>" +
        "<li>Multiple \"User Search Bases\" and \"Group Search Bases\" can be specified.</li>" +
        "</ul>" +
        "<p>This plugin works best with Microsoft Active Directory server 2008R2 and later.</p>" +
        "<p><b>Note on Stealth-Mode (Zero-Information Leakage)</b><br/>" +
        "This plugin provides \"stealth\" in the sense that it does not reveal information about the factor that prevented the successful login but it <i>does not</i> provide protection against denial of service attacks based on locking user accounts.<br/>" +
        "If used in conjunction with the \"Stealth Mode\" (see \"Main Authenticator\" plugin), it is strongly recommended to enable the \"soft account lock\" feature of this plugin (see property below).</p>" +
        "<p><b>Note on using this plugin only for password checks</b><br/>" +
        "When only using this plugin to check the user's password, additional features like role lookup or context data retrieval may not work as expected.</p>")
@Groups(groupSequence = { "Basic Settings", ActiveDirectoryConnector.USER_SETTINGS, ActiveDirectoryConnector.GROUPS_SEARCH,
		ActiveDirectoryConnector.GROUPS_SETTINGS, "Security Settings", ActiveDirectoryConnector.ATTRIBUTE_SETTINGS,
		"Advanced Settings" }, openGroups = { "Basic Settings", ActiveDirectoryConnector.USER_SETTINGS })
public class ActiveDirectoryConnector extends LdapPersisterBase implements Authenticator, FirstAuthenticationStep,
        LicenseUserCounter, UserPersister, CredentialPersister, PasswordService, PasswordPolicy,
        UserStoreProvider, DirectoryConnector
{

    // group names
    static final String USER_SETTINGS = "User Settings";
    // Group identifiers referenced by the @Groups sequence and by each @GroupProperty; a property
    // lands in a group by exact string, so the constants and every annotation that names a group
    // must spell it identically.
    static final String GROUPS_SEARCH = "Groups Search";
    static final String GROUPS_SETTINGS = "Groups Settings";
    static final String ATTRIBUTE_SETTINGS = "Attribute Types and Context Data";

	public static final String ATTRIBUTE_DEFAULT_NAMING_CONTEXT = "defaultNamingContext";

	// Attribute of a group entry that lists member DNs; getGroupFilter builds an extensible-match
	// filter on it with the user's DN as the value to find the groups the user belongs to.
	private static final String ATTRIBUTE_MEMBER = "member";
	// Matching rule ID that getGroupFilter puts into the member filter only when
	// resolveNestedGroups is true; with it false no rule is passed and only direct membership
	// matches, as the resolveNestedGroups property text describes.
	private static final String LDAP_MATCHING_RULE_IN_CHAIN = "1.2.840.113556.1.4.1941";
	// Returned as is by getEfficientUserCountLimit; nothing in this class applies it as a bound on
	// a search or count.
	private static final int LICENSE_USER_COUNTING_LIMIT = 10000;

	private static final ELogger LOG = ELoggerFactory.getLogger(ActiveDirectoryConnector.class);

	// Shared pool through which every search, bind and modify in this class runs;
	// afterConfigActivation also hands it to connectorFields.
	@PluginProperty(description = "The connection settings for communicating with one or more Microsoft Active Directory servers.", displayName = "Connection Settings", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private PoolingLDAPInterface connectionPool;
    public static final String CONNECTION_POOL_FIELD = "connectionPool";
    static final String CONNECTION_POOL_DISPLAY_NAME = "Connection Settings";

	// Checked before non-password writes only: makeUserPersistent and makeCredentialPersistent
	// skip their modify request when it is true, and resetPassword then drops the unlock
	// modification. setPasswordOnServer never reads it, so new passwords are still written in
	// read-only mode.
	@BooleanProperty(description = "<p>If enabled, the Active Connector plugin does not write any data to the AD except for new passwords (changing and setting passwords can be disabled in the global password settings).<br/>" +
			"This allows using a service account user with only few privileges.</p>" +
			"<p>If enabled, the following data is <em>not</em> written to the AD (and therefore some features may not work as expected):<ul> " +
			"<li>Context data (e.g. changes to user's postal address)</li> " +
			"<li>Credential data (e.g. change of mobile phone number)</li> " +
			"<li>User unlocking (after password change or from the Adminapp)</li> " +
			"<li>Enforcing password change (after setting a new password in the Adminapp)</li>" +
			"</ul></p><p>Note that individual context attributes can be made read-only using the configuration property \"Read-Only Attributes\".</p>",
			defaultValue = "false", optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean isReadOnly;

	// Compared by equality with the converted login name in findUniqueUser, read back as the user
	// name in convertToUser and returned as the ID by getAllUserIds and getMatchingUserIds, so
	// changing it changes which string counts as a user's ID everywhere.
	@StringProperty(description = "The name of the attribute that holds the user ID. Usually the default value 'sAMAccountName' should not be changed.",
			optional = true, defaultValue = "sAMAccountName", suggestedValues = { "cn", "sAMAccountName", "userPrincipalName" }, displayName = "Username Attribute")
	@GroupProperty(groupIdentifier = USER_SETTINGS)

	private String userIdAttributeName;
    public static final String USER_ID_ATTRIBUTE_NAME_FIELD = "userIdAttributeName";

	// convertToCredential reads this attribute as binary when isBinaryAttribute says so and as a
	// string otherwise; makeCredentialPersistent writes it only when the name is not blank, while
	// context data is still diffed either way.
	@StringProperty(
			description = "<p>The LDAP attribute with credential data (e.g. mobile phone number for mTAN/SMS authentication or email address for certificate validation).<br/>" +
					"If the same attribute is listed in the property \"Binary Attributes\", it will be treated as binary data, otherwise it is assumed to be UTF-8 string data.</p>" +
					"<p>This property is only required when an additional credential should be checked besides the password.</p>",
			optional = true, defaultValue = "mobile",
			suggestedValues = { "mobile", "mail", "cn", "userPrincipalName" })
	@GroupProperty(groupIdentifier = USER_SETTINGS)
	private String credentialDataAttribute;
    private static final String CREDENTIAL_DATA_ATTRIBUTE_FIELD = "credentialDataAttribute";

	// findUniqueUser walks these bases one by one through connectorFields, and
	// getUserSearchContexts turns them into contexts for listing and counting; an ID that resolves
	// below two different bases is rejected as not unique instead of resolving to the first hit.
	@StringListProperty(description = "Specifies the LDAP tree node(s) for users. If multiple nodes are defined, all are considered in the defined order when finding users." +
			"<p>The separate property \"User Search Scope\" controls whether users are only searched in the nodes defined by this property or in its subtrees as well.</p>",
			optional = false, minElements = 1, exampleElements = "CN=Users,DC=company,DC=local",
			displayName = "User Search Bases")
	@GroupProperty(groupIdentifier = USER_SETTINGS)
	private List<String> userSearchBases;
    public static final String USER_SEARCH_BASES_FIELD = "userSearchBases";
    static final String USER_SEARCH_BASES_DISPLAY_NAME = "User Search Bases";

	// Its getScope value drives single-user lookups and its getSearchLevel value the listing and
	// counting contexts, so both paths follow the same setting.
	@EnumProperty(description = "Specifies whether the search should consider the complete subtree of the search base \"User Search Bases\" or only its direct child nodes." +
			"<ul><li>ONE_LEVEL: Search users only in the specified \"User Search Bases\" - the subtree is ignored.</li>" +
			"<li>SUBTREE: Search users recursively in the specified \"User Search Bases\" - considers the complete subtree.</li>" +
			"<li>SUBORDINATE_SUBTREE: Search users recursively in the specified \"User Search Bases\" - considers the complete subtree from one level below the specified \"User Search Bases\" and ignores users directly in it.</li>" +
			"<li>BASE: Only the exact entries in the specified \"User Search Bases\" are considered.</li>" +
			"</ul>",
			optional = true, displayName = "User Search Scope", defaultValue = "SUBTREE")
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.USER_SETTINGS)
	private SearchScope userSearchScope;
    static final String USER_SEARCH_SCOPE_FIELD = "userSearchScope";
    private static final String USER_SEARCH_SCOPE_DISPLAY_NAME = "User Search Scope";

	// Trimmed before use; findUniqueUser ANDs it with the username equality filter and
	// getAllUserIdsFilter parses it alone as the base of every listing, count and match search.
	// validateConfiguration rejects values that Filter.create cannot parse.
	@StringProperty(description =
			"<p>LDAP search filter expression applied when searching for users.\n" +
			"<br/> Note that this filter is automatically combined (logical AND) with a username filter based on the \"Username Attribute\".\n" +
			"<br/>The format and interpretation of filter follow RFC 2254.</p>\n" +
			"<p><i>Example 1</i> - Consider only entries with object class user: <code>(objectCategory=user)</code><br/>\n" +
			"<i>Example 2</i> - Consider only entries with object class person: <code>(objectClass=person)</code><br/>\n" +
			"<i>Example 3</i> - Consider only users in a specific group (no nested groups): <code>(&(objectCategory=Person)(memberOf=cn=snakeOilDepartment,ou=groups,dc=company,dc=com))</code><br/>\n" +
			"<i>Example 4</i> - Same as example 1 but considering nested groups: <code>(&(objectCategory=Person)(memberOf:1.2.840.113556.1.4.1941:=cn=snakeOilDepartment,ou=groups,dc=company,dc=com))\n" +
			"</code><br/></p>",
			displayName = "User Search Filter", defaultValue = "(objectCategory=user)", optional = true, isMultiLineText = true,
			exampleValues = { "(objectCategory=user)", "(objectClass=person)" })
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.USER_SETTINGS)
	@TestletProperty(buttonToolTip = "Run search", testletClass = ActiveDirectoryConnectorUserSearchTestlet.class)
	private String userSearchFilter;
    public static final String USER_SEARCH_FILTER_FIELD = "userSearchFilter";

	// Applied only by transformUsername inside findUniqueUser, so every lookup path searches with
	// the converted name, while authenticate still writes the caller's unconverted name into its
	// audit messages.
	@RegexProperty(description = "<p>Regular expression pattern containing a group (a region embraced by parentheses) that can be used in conjunction with property " +
			"\"Username Conversion Replacement\" in order to transform the username before it is used for searching the user in the directory. If the username does not " +
			"match the pattern at all, no transformation is performed.</p>" +
			"<p>Example: The pattern \"(.*)\" and the replacement pattern \"user.$1\" will transform the username \"jdoe\" to \"user.jdoe\" before " +
			"it is used in the directory.</p>" +
			"<p>Example: The pattern \"user\\.(.*)\" and the replacement pattern \"$1\" will transform the username \"user.jdoe\" to \"jdoe\" before " +
			"it is used in the directory.</p>",
			optional = true, exampleValues = { "(.*)", "user\\.(.*)"},
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE)
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.USER_SETTINGS)
	private Pattern usernameConversionPattern;
    private static final String USERNAME_CONVERSION_PATTERN_NAME = "Username Conversion Pattern";
    private static final String USERNAME_CONVERSION_PATTERN_FIELD = "usernameConversionPattern";

	// Handed to Matcher.replaceAll, so $1 refers to the first group of the conversion pattern;
	// validateUsernameTransformationPattern checks the two properties together.
	@StringProperty(displayName = "Username Conversion Replacement", description = "The replacement string used in conjunction with property " +
			"\"Username Conversion Pattern\" in order to transform the username. The token \"$1\" is used to reference the string matching the group in the pattern. See property " +
			"\"Username Conversion Pattern\" for examples.",
			optional = true, exampleValues = {"user.$1", "$1"})
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.USER_SETTINGS)
	private String usernameConversionReplacement;
    private static final String USERNAME_CONVERSION_REPLACEMENT_NAME = "Username Conversion Replacement";
    private static final String USERNAME_CONVERSION_REPLACEMENT_FIELD = "usernameConversionReplacement";

	// searchUserGroups runs one search per base and concatenates the results; a base whose search
	// throws is logged and skipped, so the user keeps the roles found below the other bases.
	@StringListProperty(description =  "Specifies the LDAP tree node(s) for groups/roles. If multiple nodes are defined, all are considered in the defined order when finding groups." +
			"<p>Groups/roles are <b>not</b> searched if this property is not configured.</p>" +
			"<p>The separate property \"Group Search Scope\" controls whether groups are only searched in the nodes defined by this property or in its subtrees as well.</p>",
			optional = true, minElements = 1, exampleElements = { "OU=groups,DC=company,DC=local", "OU=iam,OU=groups,DC=company,DC=local" },
			displayName = "Group Search Bases")
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.GROUPS_SEARCH)
	private List<String> groupSearchBases;
    static final String GROUP_SEARCH_BASES_FIELD = "groupSearchBases";
    static final String GROUP_SEARCH_BASES_DISPLAY_NAME = "Group Search Bases";

	// Used only by searchUserGroups, through getScope, for every group search base alike.
	@EnumProperty(description = "Specifies whether the search should consider the complete subtree of the search base \"User Search Bases\" or only its direct child nodes." +
			"<ul><li>ONE_LEVEL: Search groups only in the specified \"Group Search Bases\" - the subtree is ignored.</li>" +
			"<li>SUBTREE: Search groups recursively in the specified \"Group Search Bases\" - considers the complete subtree.</li>" +
			"<li>SUBORDINATE_SUBTREE: Search groups recursively in the specified \"Group Search Bases\" - considers the complete subtree from one level below the specified \"Group Search Bases\" and ignores groups directly in it.</li>" +
			"<li>BASE: Only the exact entries in the specified \"Group Search Bases\" are considered.</li>" +
			"</ul>",
			optional = true, displayName = "Group Search Scope", defaultValue = "SUBTREE")
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.GROUPS_SEARCH)
	private SearchScope groupSearchScope;
    static final String GROUP_SEARCH_SCOPE_FIELD = "groupSearchScope";
    private static final String GROUP_SEARCH_SCOPE_DISPLAY_NAME = "Group Search Scope";

	// getGroupFilter parses it on every group search and ANDs it with the member filter; an
	// unparsable value would surface there as IllegalStateException, which the parse check in
	// validateConfiguration catches at configuration time.
	@StringProperty(description = "LDAP search filter expression applied when searching for groups." +
			"<p>Note that this filter is automatically combined (logical AND) with a username filter based on the \"Username Attribute\".<br/>" +
			"The format and interpretation of filter follow RFC 2254.</p>",
			displayName = "Group Search Filter", defaultValue = "(objectClass=group)", optional = true,
			exampleValues = { "(objectClass=group)", "(objectCategory=group)", "(objectClass=*)" }, isMultiLineText = true)
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.GROUPS_SEARCH)
	@TestletProperty(buttonToolTip = "Run search", testletClass = ActiveDirectoryConnectorGroupSearchTestlet.class)
	private String groupSearchFilter;
    static final String GROUP_SEARCH_FILTER_FIELD = "groupSearchFilter";

	// Only chooses the matching rule of the group search in
	// determineLdapMatchingRuleAccordingToGroupNestingConfig; roles taken from memberOf are never
	// resolved further.
	@BooleanProperty(description = "If enabled, also nested groups are assigned to a user as roles. If disabled, only " +
			"groups directly connected to the user (memberOf) are read from the Active Directory and are assigned to the user as roles." +
			"<p>Notice that in any case, only groups in the \"Group Search Bases\" will be found.",
			optional = true, defaultValue = "true")
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.GROUPS_SEARCH)
	private boolean resolveNestedGroups;

	// Added by addStaticRolesToUser after role filtering, so roleFilters never remove them.
	// createAuthentee and getPersistentUserByName add them, but convertToUser alone does not, so
	// the reloaded user compared in makeUserPersistent carries no static roles.
	@StringListProperty(description = "Static list of roles added to all users. Every user found in the AD gets these roles in addition to his roles/groups " +
			"in the Active Directory (if configured).",
			optional = true, exampleElements = { "admin", "employee", "customer" })
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.GROUPS_SETTINGS)
	private List<String> staticRoles;

	// roleMatchesFilter uses Matcher.matches, so a pattern must cover the whole role name rather
	// than a part of it; an empty list lets every role through.
	@RegexListProperty(description = "Allows filtering of retrieved user roles by regular expressions. If configured, only roles that match at least one of the filter patterns are assigned " +
			"to the user. Static roles are not filtered.", optional = true,
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY, caseSensitivityProperty = ActiveDirectoryConnector.MATCH_ROLES_CASE_SENSITIVE_FIELD,
			exampleElements = { "OWA", "admin" })
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.GROUPS_SETTINGS)
	private List<Pattern> roleFilters;

	// Read through the caseSensitivityProperty of roleFilters, which names it via
	// MATCH_ROLES_CASE_SENSITIVE_FIELD; no method of this class reads the field directly.
	@BooleanProperty(description = "If enabled, roles are matched against the role filters considering the case (the default).", defaultValue = "true", optional = true)
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.GROUPS_SETTINGS)
	private boolean matchRolesCaseSensitive;
    private static final String MATCH_ROLES_CASE_SENSITIVE_FIELD = "matchRolesCaseSensitive";


	// When true, determineAndFilterUserRoles adds the first RDN values of the memberOf DNs to the
	// group-search roles before filtering; both sources go into one set, so a role found both ways
	// appears once.
	@BooleanProperty(description = "If enabled, the group values from the memberOf attribute are imported as user roles. This is combinable with the groups search. " +
			"The values from the memberOf attribute will also be filtered by the role filter. <p>Note that nested roles can <b>NOT</b> be resolved via the memberOf attribute. " +
			"This can only be done using the groups search. The role lookup through the memberOf attribute is readonly, as is the lookup through the groups search. </p>",
			displayName = "Use Groups From memberOf Attribute", defaultValue = "false", optional = true)
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.GROUPS_SETTINGS)
	private boolean useGroupsFromMemberOfAttribute;

	// Passed unchanged to the base-class listing, counting and streaming searches; single-user
	// lookups and group searches do not use it.
	@IntegerProperty(description = "<p>If set to a value greater than zero and the Active Directory supports the SimplePaging control, " +
			"\"paging\" is enabled for LDAP searches: This property defines the number of entries to " +
			"fetch at once when searching in a directory. </p>" +
			"<p>This setting may be useful if the Active Directory limits the number of entries in a search result.<br/>" +
			"If the property is set to zero (the default) or if the server does not announce to support the SimplePaging control, paging is disabled</p>",
			optional = true, defaultValue = 1000, exampleValues = { 0, 500, 1000 }, minValue = 0)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int searchResultPageSize;

	// Makes getMatchingUserIds build equality filters even when the strategy is not EXACT; also
	// exposed through isSuppressSubstringSearch.
	@BooleanProperty(description =
			"If enabled, substring searches are suppressed, i.e. attributes do only match a filter if the " +
			"whole filter string matches.<br/>This may greatly improve search performance in large directories.",
			optional = true, defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean suppressSubstringSearch;

	// Null turns soft locking off. Otherwise a user counts as locked once the badPwdCount read
	// from the entry exceeds it: with 2, counts 0 to 2 pass and 3 locks. authenticate then refuses
	// to bind, and convertToUser marks the user locked with reason TOO_MANY_LOGIN_FAILED.
	@IntegerProperty(description = "<p>Lock users when they have more than the configured number of successive incorrect password checks on the AD. " +
			"(E.g.: the value \"2\" means that 2 incorrect passwords are still OK). </p>" +
			"<p>If the number is smaller than the corresponding setting in AD, this allows \"soft-locking\" the account if accessed via Airlock IAM without " +
			"actually locking the account on the AD. This feature may be used to prevent AD accounts from being locked by unsuccessful remote logins. </p>" +
			"<p>Note: if \"Stealth Mode\" is used (see \"Main Authenticator\" plugin), it is strongly recommended to enable this feature.</p>",
			exampleValues = { 2, 4 }, minValue = 0, optional = true)
	@GroupProperty(groupIdentifier = "Security Settings")
	private Integer softAccountLock;

	// Adds an unlock modification to the password write of resetPassword only, and only when
	// isReadOnly is false; changePassword never unlocks.
	@BooleanProperty(description = "If set to TRUE the user attribute \"Lockout Time\" is reset to 0 upon password reset.",
			defaultValue = "true", optional = true)
	@GroupProperty(groupIdentifier = "Security Settings")
	private boolean unlockUserOnPasswordReset;

	// Requests the policy-hints control on the password modify in changePassword and in a BY_USER
	// reset, never in a BY_ADMIN reset; the control is attached only when connectorFields supplies
	// one.
	@BooleanProperty(description = "<p>If enabled the server side password policy is checked when a user changes or resets the password (not when an administrator sets one). " +
			"This is for example useful to enforce advanced server-side policies like password histories.</p>" +
			"<p>Note that the AD might impose further password constraints (e.g. minimal length), that cannot be weakened or disabled with these settings.</p>",
			defaultValue = "true", displayName = "Check Server-Side Password Policies On Change/Reset", optional = true)
	@GroupProperty(groupIdentifier = "Security Settings")
	private boolean checkServersidePasswordPoliciesOnChange;

	// readContextData copies these attributes into context data in convertToUser and
	// convertToCredential, and updateContextDataContainer diffs them back when persisting;
	// validateConfiguration also counts them as allowed names for binaryAttributes.
	@StringListProperty(description = "A list of attribute names that are loaded into the context data container of the user, e.g. address data.<br/>" +
			"<b>Notice:</b> Context data attributes are string based. Values will be read as strings and are converted to string when written." +
			"<p>To prevent attributes from being changed by Airlock IAM/Login, add them also to the list of \"Read-only Attributes\".</p>" +
			"<p>Notice: The attributes \"objectGUID\" and \"ImmutableID\" are always considered read-only.</p>",
			optional = true, exampleElements = { "authMethod", "sn","givenname","street","l", "objectGUID", "ImmutableID" })
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.ATTRIBUTE_SETTINGS)
	private List<String> contextDataAttributes;
    private static final String CONTEXT_DATA_ATTRIBUTES_FIELD = "contextDataAttributes";

	// Handed to the base class by afterConfigActivation; validateConfiguration requires it to be a
	// subset of contextDataAttributes plus credentialDataAttribute.
	@StringListProperty(description = "A list of attribute names that should be treated as binary data (instead of string data). " +
			"<p>Those attributes are Base64 encoded for use in Airlock IAM/Login.</p> " +
			"<p>If the attribute name from \"Credential Data Attribute\" is also listed here, the credential data will be treated as binary.</p>",
			optional = true, exampleElements = { "photo", "userCertificate" })
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.ATTRIBUTE_SETTINGS)
	private List<String> binaryAttributes;
    private static final String BINARY_ATTRIBUTES_FIELD = "binaryAttributes";

	// Handed to the base class by afterConfigActivation; this class does not filter its own
	// modifications by it.
	@StringListProperty(description = "A list of attribute names that are never written when updating a user. " +
			"This must be a subset of the attributes listed in Context Data Attributes.",
			optional = true, exampleElements = { "authMethod", "sn","givenname","street","l" }, displayName = "Read-only Attributes")
	@GroupProperty(groupIdentifier = ActiveDirectoryConnector.ATTRIBUTE_SETTINGS)
	private List<String> readOnlyAttributes;

	// When not blank, convertToUser stores the entry DN under this context-data key after reading
	// the regular context data, so it overwrites a configured attribute of the same name.
	@StringProperty(description = "The name of the context data field to hold the user's distinguished name (DN).<br/>" +
			"This DN is in the format \"uid=user,ou=People,dc=company,dc=ch\"",
			optional = true, exampleValues = "dn")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String userDNContextDataAttribute;

	// Registered on userChangeEventBus by afterConfigActivation; they get the vetoable
	// before-event and the after-event posted by makeUserPersistent. That method iterates the list
	// with for-each, so it must not be null at activation.
	@PluginListProperty(optional = true, description = "This property defines a list of event handlers that listen to one or more events posted by this persister and " +
			"perform corresponding actions, e.g. to maintain consistency with token data.")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<UserChangeEventListener> userChangeEventListeners;

	// Used only when afterConfigActivation builds connectorFields.
	@StringProperty(description = "The distinguished name (DN) of the root domain. If left unconfigured the default naming context of the Active Directory server is used.",
			exampleValues = "DC=example, DC=org", optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String domainDN;

	// Like domainDN, only passed into connectorFields.
	@StringProperty(description = "The distinguished name (DN) of the Password Settings Container (PSC). "
			+ "If left unconfigured the PSC \"CN=Password Settings Container, CN=System\" in the default naming context of the Active Directory server is used.",
			exampleValues = "CN=Password Settings Container, CN=System, DC=example, DC=org", optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String passwordSettingsContainerDN;

	// countLicenseRelevantUsers trims it and ANDs it with the user search filter; when trimming
	// yields null only the user search filter counts. It is parsed at configuration time and again
	// on every count.
	@StringProperty(description = "The search filter expression applied (in addition to the \"User Search Filter\" expression if present) to count the users. " +
			"If no filter expression is given, the \"User Search Filter\" expression is used to count users. If also no \"User Search Filter\" expression is " +
			"given the default filter is used to count users. The format and interpretation of filter follow RFC 2254." +
			"<p>Note: The user count is relevant for the product license. This filter should therefore describe the set of users who are able to authenticate " +
			"through Airlock IAM.</p>",
			exampleValues = "(objectCategory=user)",
			optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String userCountSearchFilter;
    private static final String USER_COUNT_SEARCH_FILTER_FIELD = "userCountSearchFilter";

	// adMode picks ActiveDirectory.LDS or ActiveDirectory.DS from it, which decides how lock,
	// expiry, bad-password and password attributes are read and written; it is also copied into
	// connectorFields.
	@BooleanProperty(description = "Activates the AD LDS mode of operation (\"Lightweight Directory Services\")",
			defaultValue = "false", optional = true, displayName = "LDS Mode")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean adLdsMode;

	/** bus for user change events, initialized by {@link #afterConfigActivation()} */
	private EventBus userChangeEventBus;

	// Turns bind result codes and diagnostic messages into either a DetailedFailure for password
	// checks or an AuthenticationFailed result for authenticate; one instance serves all calls.
	private final LdapAuthenticationFailureMapper activeDirectoryFailureMapper = new ActiveDirectoryAuthenticationFailureMapper();

	/**
	 * optional, externally set PasswordPolicy component
	 */
	private PasswordPolicy policy;

	// Null until afterConfigActivation; supplies the user search bases for findUniqueUser, the
	// policy delegate for the validate methods and the policy-hints control for password writes.
	private ADConnectorPropertiesRequiringConnectionToAD connectorFields;

	// Stores each argument by reference, without validation or defaults, and does not run
	// afterConfigActivation, so an instance made here or by the builder still needs that call
	// before users are looked up, persisted or validated.
	public ActiveDirectoryConnector(PoolingLDAPInterface connectionPool, boolean isReadOnly, String userIdAttributeName, String credentialDataAttribute, List<String> userSearchBases,
									SearchScope userSearchScope, String userSearchFilter, Pattern usernameConversionPattern, String usernameConversionReplacement,
									List<String> groupSearchBases, SearchScope groupSearchScope, String groupSearchFilter, boolean resolveNestedGroups, List<String> staticRoles,
									List<Pattern> roleFilters, boolean matchRolesCaseSensitive, boolean useGroupsFromMemberOfAttribute, int searchResultPageSize,
									boolean suppressSubstringSearch, Integer softAccountLock, boolean unlockUserOnPasswordReset, boolean checkServersidePasswordPoliciesOnChange,
									List<String> contextDataAttributes, List<String> binaryAttributes, List<String> readOnlyAttributes, String userDNContextDataAttribute,
									List<UserChangeEventListener> userChangeEventListeners, String domainDN, String passwordSettingsContainerDN, String userCountSearchFilter, boolean adLdsMode)
	{

		this.connectionPool = connectionPool;
		this.isReadOnly = isReadOnly;
		this.userIdAttributeName = userIdAttributeName;
		this.credentialDataAttribute = credentialDataAttribute;
		this.userSearchBases = userSearchBases;
		this.userSearchScope = userSearchScope;
		this.userSearchFilter = userSearchFilter;
		this.usernameConversionPattern = usernameConversionPattern;
		this.usernameConversionReplacement = usernameConversionReplacement;
		this.groupSearchBases = groupSearchBases;
		this.groupSearchScope = groupSearchScope;
		this.groupSearchFilter = groupSearchFilter;
		this.resolveNestedGroups = resolveNestedGroups;
		this.staticRoles = staticRoles;
		this.roleFilters = roleFilters;
		this.matchRolesCaseSensitive = matchRolesCaseSensitive;
		this.useGroupsFromMemberOfAttribute = useGroupsFromMemberOfAttribute;
		this.searchResultPageSize = searchResultPageSize;
		this.suppressSubstringSearch = suppressSubstringSearch;
		this.softAccountLock = softAccountLock;
		this.unlockUserOnPasswordReset = unlockUserOnPasswordReset;
		this.checkServersidePasswordPoliciesOnChange = checkServersidePasswordPoliciesOnChange;
		this.contextDataAttributes = contextDataAttributes;
		this.binaryAttributes = binaryAttributes;
		this.readOnlyAttributes = readOnlyAttributes;
		this.userDNContextDataAttribute = userDNContextDataAttribute;
		this.userChangeEventListeners = userChangeEventListeners;
		this.domainDN = domainDN;
		this.passwordSettingsContainerDN = passwordSettingsContainerDN;
		this.userCountSearchFilter = userCountSearchFilter;
		this.adLdsMode = adLdsMode;
	}

	// Runs against the raw configuration before activation: each of the three search filters must
	// parse, and binaryAttributes must lie within contextDataAttributes plus
	// credentialDataAttribute.
	@SuppressWarnings("unused")
	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
											 Environment validationEnvironment) throws ConfigurationException {

		checkSearchFilter(USER_SEARCH_FILTER_FIELD, config, env, context);
		checkSearchFilter(USER_COUNT_SEARCH_FILTER_FIELD, config, env, context);
		checkSearchFilter(GROUP_SEARCH_FILTER_FIELD, config, env, context);

		// check that all binaryAttributes are part of the context data attributes or credential attribute
		List<String> contextData = StringListPropertyValueReader.effectiveStringListConfigValue(config, CONTEXT_DATA_ATTRIBUTES_FIELD, env, context);
		// Example: context data [sn, photo] and credential attribute mobile give {sn, photo,
		// mobile}; binary [photo] passes, while [userCertificate] or [Photo] fails because the
		// HashSet compares names case-sensitively.
		Set<String> allAttributes = Sets.newHashSet(contextData);
		String credAttribute = StringPropertyValueReader.effectiveStringConfigValue(config, CREDENTIAL_DATA_ATTRIBUTE_FIELD, env, context);
		if (credAttribute != null) {
			allAttributes.add(credAttribute);
		}
		// When neither context data nor a credential attribute is configured the allowed set is
		// empty, and binaryAttributes is then not checked at all.
		if (!allAttributes.isEmpty()) {
			List<String> sublist = StringListPropertyValueReader.effectiveStringListConfigValue(config, BINARY_ATTRIBUTES_FIELD, env, context);
			if (!CollectionUtils.isEmpty(sublist)) {
			/*
			 *  check that all attributes in the second list are contained in the first one
			 */
				if (!allAttributes.containsAll(sublist)) {
					throw new PropertyConstraintViolationException(BINARY_ATTRIBUTES_FIELD, config, env, context,
							"The binary attributes must be a subset of context data attributes or the credential data attribute.");
				}
			}
		}
	}

	// Trims the effective value and lets Filter.create decide; a missing value passes, while for
	// example (objectCategory=user without its closing parenthesis raises
	// PropertyConstraintViolationException on the given field with the parser's exception as
	// cause.
	private static void checkSearchFilter(String searchFilterField, PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
			throws PropertyTypeMismatchException, PropertyConstraintViolationException {

		String searchFilter = LdapSearchFilter.trimFilter(StringPropertyValueReader.effectiveStringConfigValue(config, searchFilterField, env, context));
		if (searchFilter != null) {
			try {
				Filter.create(searchFilter);
			} catch (LDAPException e) {
				throw new PropertyConstraintViolationException(searchFilterField, config, env, context, "Invalid LDAP filter expression.", e);
			}
		}
	}

	// Checks the conversion pattern and its replacement as a pair through RegexValidator,
	// rejecting the configuration when they do not fit together.
	@SuppressWarnings("unused")
	@ConfigurationValidator
	static void validateUsernameTransformationPattern(PluginConfiguration config, ConfigurationEnvironment env,
													  ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		RegexValidator.validateRegexWithReplacement(config, env, context, USERNAME_CONVERSION_PATTERN_FIELD, USERNAME_CONVERSION_REPLACEMENT_FIELD);
	}

	// Chosen anew on each call from adLdsMode, so all account-attribute handling in convertToUser,
	// buildModifications and setPasswordOnServer follows the current mode.
	private ActiveDirectory adMode() {
		if (adLdsMode) {
			return ActiveDirectory.LDS;
		}
		return ActiveDirectory.DS;
	}

	// Must run after all properties are set and before any other instance method: it passes
	// read-only and binary attribute names to the base class, creates the event bus with its
	// listeners and snapshots connection and search settings into connectorFields.
	@SuppressWarnings("unused")
	@AfterConfigActivation
	void afterConfigActivation() {
		setReadOnlyAttributeNames(readOnlyAttributes);
		setBinaryAttributeNames(binaryAttributes);
		// A new bus replaces any earlier one, so listeners registered by a previous activation are
		// not kept.
		userChangeEventBus = new EventBus();
		for (UserChangeEventListener listener : userChangeEventListeners) {
			userChangeEventBus.register(listener);
		}
		// getUserSearchFilter is evaluated once here, so connectorFields keeps the trimmed filter
		// as it stood at activation.
		connectorFields = ADConnectorPropertiesRequiringConnectionToAD.builder()
				.domainDN(domainDN)
				.passwordSettingsContainerDN(passwordSettingsContainerDN)
				.connectionPool(connectionPool)
				.userSearchBases(userSearchBases)
				.userSearchScope(userSearchScope)
				.userIdAttributeName(userIdAttributeName)
				.searchFilter(getUserSearchFilter())
				.adLdsMode(adLdsMode)
				.build();
	}

	// Password authentication keeps no state between calls, and authenticate never reads the
	// session it receives.
	@Override
	public AuthenticationSession getAuthenticationSession() throws AuthenticatorException {
		return new EmptyAuthenticationSession();
	}

	// Single-step password authentication: rejects an empty password, resolves the user, applies
	// the soft lock, binds as the user and maps the outcome to an audited result. Ambiguous and
	// unknown names become failure results; other lookup errors such as connection failures become
	// AuthenticatorException, and a credential of another type is an IllegalArgumentException.
	@Override
	public AuthenticationResult authenticate(AuthenticationSession session, Credential credentials) throws AuthenticatorException {
		Objects.requireNonNull(credentials);
		if (credentials instanceof UserPasswordCredential creds) {
			LOG.debug("authenticate() - authenticating with UserPasswordCredential [\"" + creds.getUserName() + "\":******]");
			// An empty password never reaches the bind: an LDAP simple bind with a DN and an empty
			// password is an unauthenticated bind, which a server may answer with success.
			if (StringUtils.isEmpty(creds.getPassword())) {
				AuditLogger.log(ActiveDirectoryConnector.class, LogTypes.AUTHENTICATION_FAILED_SAT,
						"Password empty for user \"" + creds.getUserName() + "\".");
                AuthenticationResult result = AuthenticationFailedPassword.PASSWORD_WRONG.createResult()
                        .withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_AD, false));
                return addAuthResultMetaData(result);
			}
			SearchResultEntry userEntry;
			final String userDn;
			try {
				// Both the not-unique and the not-found case are written to the audit log and
				// returned as failure results carrying the same metadata as other results.
				userEntry = findUniqueUser(creds.getUserName());
				userDn = userEntry.getDN();
			} catch (NotUniqueException e) {
				AuditLogger.log(ActiveDirectoryConnector.class, LogTypes.AUTHENTICATION_FAILED_SAT,
						"Username \"" + creds.getUserName() + "\" not unique.");
				return addAuthResultMetaData(AuthenticationFailed.USER_AMBIGUOUS.createResult());
			} catch (NotFoundException e) {
				AuditLogger.log(ActiveDirectoryConnector.class, LogTypes.AUTHENTICATION_FAILED_SAT,
						"Username \"" + creds.getUserName() + "\" not found.");
				return addAuthResultMetaData(AuthenticationFailed.USER_NOT_FOUND.createResult());
			} catch (LDAPException e) {
				throw new AuthenticatorException("LDAP error finding user \"" + creds.getUserName() + "\"", e);
			}
			// The soft lock is checked before binding, so a soft-locked user gets USER_LOCKED
			// without any bind being sent, even if the password is right.
			int badPwdCount = adMode().badPasswordCount(userEntry, 0);
			if (isUserLockedBasedOnBadPwdCount(badPwdCount)) {
				return addAuthResultMetaData(AuthenticationFailed.USER_LOCKED.createResult());
			}
			LOG.debug("authenticate() - trying to bind to AD with DN: \"" + userDn + "\"");
			SimpleBindRequest bindRequest = new SimpleBindRequest(userDn, creds.getPassword());
			int ldapResultCode = 0;
			String ldapDiagMessage = null;
			BindResult result = null;
			try {
				// A failed bind arrives as LDAPException; its result code and its diagnostic
				// message, or the exception message when the diagnostic is blank, feed the failure
				// mapper below. If a non-success result comes back without an exception, the code
				// stays 0 and the message null.
				result = connectionPool.bindAndRevertAuthentication(bindRequest);
			} catch (LDAPException e) {
				ldapResultCode = e.getResultCode().intValue();
				ldapDiagMessage = StringUtils.isNotBlank(e.getDiagnosticMessage()) ? e.getDiagnosticMessage() : e.getMessage();
				LOG.debug("Bind failed: " + ldapDiagMessage);
			}
			// Built before the outcome is known because both the success result and the failure
			// mapper need it; this runs the group searches on every attempt, successful or not.
			Authentee authentee = createAuthentee(userEntry);
			if (result != null && result.getResultCode() == ResultCode.SUCCESS) {
				AuditLogger.log(ActiveDirectoryConnector.class, LogTypes.LOGIN_SUCCESSFUL_SAT, "Active Directory logon successful for user \"" + creds.getUserName() + "\".");
				AuthenticationSuccessful successfulResult = new AuthenticationSuccessful(authentee);
				successfulResult.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_AD, true));
				return addAuthResultMetaData(successfulResult);
			}

			// The mapper chooses the failure type from code and message;
			// makeAuthResultFromActiveDirectoryErrorMessage falls back to PASSWORD_WRONG when it
			// returns null.
			AuthenticationFailed res = makeAuthResultFromActiveDirectoryErrorMessage(ldapResultCode, ldapDiagMessage, authentee);
			AuditLogger.log(ActiveDirectoryConnector.class, LogTypes.AUTHENTICATION_FAILED_SAT, "Authentication result for user \"" + creds.getUserName() + "\": "
					+ res + " (Error message from AD-bind was: \"" + ldapDiagMessage + "\")");
			// Predicts the soft lock this failed attempt causes: with softAccountLock 2 and a read
			// count of 2, the wrong password makes 3, which exceeds 2, so the result is marked as
			// having locked the user without rereading the entry.
			if(res.isOfType(AuthenticationFailedPassword.PASSWORD_WRONG) && isUserLockedBasedOnBadPwdCount(badPwdCount + 1)) {
				res.setUserGotLocked();
			}
			// Failures record the password factor as not passed, matching the empty-password path;
			// the success path records it as passed.
			res.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfoFromDetail(KnownAuthenticationFactorDetail.PASSWORD_AD, false));
			return addAuthResultMetaData(res);
		} else {
			throw new IllegalArgumentException("credentials not of type " + UserPasswordCredential.class.getName());
		}
	}

	@Override
	public AuthPluginContextValue authPluginClassContextValue() {
		return LegacyAuthPluginContextValue.ACTIVE_DIRECTORY_CONNECTOR;
	}

	/**
	 * Creates the {@link Authentee} representing the user, including the static roles.
	 *
	 * @param userEntry represents the user
	 * @return an instance of {@link Authentee}
	 */
	private Authentee createAuthentee(SearchResultEntry userEntry) {
		AuthUserBeanImpl user = convertToUser(userEntry);
		addStaticRolesToUser(user);
		return AuthenteeImpl.authenteeFromPersistentUser(user);
	}

	// As a first step it ignores the session and any user data from earlier steps and
	// authenticates from the credentials alone.
	@Override
	public AuthenticationResult getNextResult(AuthenticationSession session, Credential credentials, Optional<PersistentUser> userData) throws AuthenticatorException {
		return authenticate(session, credentials);
	}

	/**
	 * Helper method to check whether the user is (soft-)locked, i.e. the given bad password count exceeds the
	 * configured {@link #softAccountLock}.
	 */
	private boolean isUserLockedBasedOnBadPwdCount(int count) {
		// Strictly greater: a count equal to the threshold still passes.
		return softAccountLock != null && count > softAccountLock;
	}

	// Password Service

	@Override
	public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
		// Lookup failures become PasswordServiceException; the check itself is a bind with the
		// entry's DN, so an expired or must-reset password still counts as correct.
		String userDn = getSearchResultEntry(userId).getDN();
		return checkPasswordForDN(userDn, password);
	}

	// Turns each of the three lookup failures into PasswordServiceException with a short reason
	// and the original as cause.
	private SearchResultEntry getSearchResultEntry(String userId) throws PasswordServiceException {
		try {
			return findUniqueUser(userId);
		} catch (NotUniqueException e) {
			throw new PasswordServiceException("user not unique", e);
		} catch (NotFoundException e) {
			throw new PasswordServiceException("user not found", e);
		} catch (LDAPException e) {
			throw new PasswordServiceException("could not load user data", e);
		}
	}

	// Order matters: the old password is verified by bind first, then the new one is validated
	// with the rule for the given context, and only then written. A wrong old password stops
	// before any policy check or write and is reported with the password counters marked updated.
	@Override
	public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword, PasswordChangeContext context) throws PasswordServiceException {
		SearchResultEntry userEntry = getSearchResultEntry(userId);
		String userDn = userEntry.getDN();
		PasswordCheckResult checkRes = checkPasswordForDN(userDn, oldPassword);
		if (checkRes.isPasswordCorrect()) {
			// check external/internal password policy
			AuthUserBeanImpl userData = convertToUser(userEntry);
			PasswordPolicyCheckResult policyCheckResult;
			// Only VOLUNTARY and ENFORCED are accepted; any other context throws before anything
			// is written.
			if (context == PasswordChangeContext.VOLUNTARY) {
				policyCheckResult = getExternalOrOwnPasswordPolicy().validatePasswordOnVoluntaryChange(newPassword, oldPassword, null, userData);
			} else if (context == PasswordService.PasswordChangeContext.ENFORCED) {
				policyCheckResult = getExternalOrOwnPasswordPolicy().validatePasswordOnMandatoryChange(newPassword, oldPassword, null, userData);
			} else {
				throw new PasswordServiceException("The provided PasswordChangeContext is not supported: " + context.name());
			}
			// A policy failure returns at once with existingPasswordWrong false and the policy
			// result attached. The write below passes unlock false, so changing a password never
			// clears a lock.
			PasswordChangeResult res = new PasswordChangeResult().setExistingPasswordWrong(false);
			if (!policyCheckResult.isValid()) {
				res.addPolicyResult(policyCheckResult);
				return res;
			}
			// set new password
			// notice: If the new password violates the server side policy, the method returns false. Therefore, we know if the password has been changed or not.
			if (setPasswordOnServer(userId, newPassword, checkServersidePasswordPoliciesOnChange, false)) {
				return res.setPasswordChangeSucceeded();
			}
			// false from setPasswordOnServer means the directory refused the new value under its
			// own policy, reported as PasswordRejectedByActiveDirectoryViolation; other write
			// failures arrive as exceptions instead.
			return res.addPolicyViolation(new PasswordRejectedByActiveDirectoryViolation());
		}
		// Reached for every bind failure other than an expired or must-reset password, including
		// locked or disabled accounts, since checkPasswordForDN reports those as incorrect.
		return new PasswordChangeResult().setExistingPasswordWrong(true).setPasswordCountersUpdated();
	}

	// Unlike changePassword there is no old-password check: the user entry is loaded first, so
	// lookup failures throw, then the policy for the reset context is applied and the password
	// written.
	@Override
	public PasswordResetResult resetPassword(String userId, String newPassword, PasswordResetContext context) throws PasswordServiceException {
		Objects.requireNonNull(userId, "userId must not be null");
		Objects.requireNonNull(newPassword, "newPassword must not be null");

		// check password policies
		AuthUserBeanImpl userData = convertToUser(getSearchResultEntry(userId));
		PasswordPolicyCheckResult policyCheckResult;
		// BY_USER and BY_ADMIN select different policy methods; any other context throws before
		// anything is written.
		if (context == PasswordResetContext.BY_USER) {
			policyCheckResult = getExternalOrOwnPasswordPolicy().validatePasswordOnResetByUser(newPassword, null, userData);
		} else if (context == PasswordResetContext.BY_ADMIN) {
			policyCheckResult = getExternalOrOwnPasswordPolicy().validatePasswordOnResetByAdmin(newPassword, null, userData);
		} else {
			throw new PasswordServiceException("The provided PasswordResetContext is not supported: " + context.name());
		}
		PasswordResetResult res = new PasswordResetResult();
		if (!policyCheckResult.isValid()) {
			res.addPolicyResult(policyCheckResult);
			return res;
		}

		// set new password
		// notice: If the new password violates the server side policy, the method returns false. Therefore, we know if the password has been changed or not.
		boolean checkServerSidePolicies = context == PasswordResetContext.BY_USER && checkServersidePasswordPoliciesOnChange;
		// Example: a BY_ADMIN reset never requests server-side checks; with
		// unlockUserOnPasswordReset true and isReadOnly false the same modify also unlocks the
		// account, while with isReadOnly true only the password is written.
		if (setPasswordOnServer(userId, newPassword, checkServerSidePolicies, unlockUserOnPasswordReset && !isReadOnly)) {
			return res.setPasswordChangeSucceeded();
		}
		return res.addPolicyViolation(new PasswordRejectedByActiveDirectoryViolation());
	}

	@Override
	public void setPasswordPolicy(PasswordPolicy newPolicy) {
		// A policy set here replaces this connector's own validation in changePassword and
		// resetPassword; setting null falls back to the connector's own.
		this.policy = newPolicy;
	}

	// UserPersister & CredentialPersister API

	@SuppressWarnings("NullAway")
	@Override
	public PersistentUser getPersistentUserByName(String name) throws NotUniqueException, NotFoundException, PersisterException {
		// Not-unique and not-found pass through as findUniqueUser throws them; only LDAP errors
		// are wrapped. The returned user carries the static roles in addition to the filtered
		// directory roles.
		try {
			SearchResultEntry ldapUser = findUniqueUser(name);
			AuthUserBeanImpl user = convertToUser(ldapUser);
			addStaticRolesToUser(user);
			return user;
		} catch (LDAPException e) {

			LOG.error(com.taldezo.iam.elog.api.LogTypes.TRACE_MESSAGE,
					"getPersistentUserByName() - Error searching for user \"" + name + "\" using the service account: " + e.getMessage(), e);
			throw new PersisterException("LDAP exception: " + e.getMessage(), e);
		}
	}

	// Persists only what differs between the given user and a freshly reloaded entry: context
	// data, an unlock and an enforced password change. Listeners may veto before any directory
	// access, and the after-event is posted even when nothing changed or read-only mode suppressed
	// the write.
	@Override
	public void makeUserPersistent(PersistentUser persistentUser) throws NotFoundException, NotUniqueException, PersisterException {
		Objects.requireNonNull(persistentUser, "persistentUser must not be null");
		// The vetoable event is built from a PersistentUserWithPassword, so other user types are
		// refused before any event is posted.
		if (!(persistentUser instanceof PersistentUserWithPassword))
			throw new PersisterException("This persister expects persistent users to be of type (or a subtype of) " + PersistentUserWithPassword.class.getName());
		// The veto runs before the reload, so a vetoed update throws PersisterException without
		// any LDAP search.
		postVetoableEvent(new BeforeUpdateUserEvent((PersistentUserWithPassword) persistentUser));
		AuthUserBean userInMemory = AuthUserBeanImpl.convert(persistentUser);
		AuthUserBean userInLdap;
		DN entryDnFromSearchResult;
		try {
			// Reloads by the in-memory name; not-found and not-unique are wrapped as
			// PersisterException here like LDAP errors, although the signature declares them
			// separately.
			SearchResultEntry userEntry = findUniqueUser(userInMemory.getName());
			userInLdap = convertToUser(userEntry);
			entryDnFromSearchResult = userEntry.getParsedDN();
		} catch (NotUniqueException | NotFoundException | LDAPException e) {

			LOG.error(com.taldezo.iam.elog.api.LogTypes.TRACE_MESSAGE,
					"makeUserPersistent() - failed getting original user entry from Active Directory", e);
			throw new PersisterException("LDAP exception reloading user: " + e.getMessage(), e);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("makeUserPersistent() - updating from memory: " + userInMemory + ", to Active Directory: " + userInLdap);
		}
		// Example: memory unlocked while the reloaded user is locked, whether by the directory or
		// by the soft lock applied in convertToUser, yields an unlock; memory locked while the
		// directory is unlocked yields nothing.
		List<Modification> modItems = buildModifications(userInMemory, userInLdap);
		if (!isReadOnly && !modItems.isEmpty()) {
			// Targets the DN parsed from the reloaded entry, not one built from the name.
			final ModifyRequest modRequest = new ModifyRequest(entryDnFromSearchResult, modItems);
			applyModificationItems(connectionPool, modRequest);
		}
		// Listeners get the reloaded state next to the in-memory state, also when the update was
		// skipped.
		this.userChangeEventBus.post(new AfterUpdateUserEvent(userInLdap, userInMemory));
	}

	// PasswordPolicy API

	@Override
	public PasswordPolicyCheckResult validatePasswordOnVoluntaryChange(String passwordToValidate, String oldPassword, PasswordHash usedPasswordHashFunction, AuthUserBean userData)
			throws PasswordServiceException {
		// These validate methods hand the check to the policy delegate held by connectorFields,
		// which exists only after afterConfigActivation; the four below follow the same path.
		return connectorFields.getPolicyDelegate().validatePasswordOnVoluntaryChange(passwordToValidate, oldPassword, usedPasswordHashFunction, userData);
	}

	@Override
	public PasswordPolicyCheckResult validatePasswordOnMandatoryChange(String passwordToValidate, String oldPassword, PasswordHash usedPasswordHashFunction, AuthUserBean userData)
			throws PasswordServiceException {
		return connectorFields.getPolicyDelegate().validatePasswordOnMandatoryChange(passwordToValidate, oldPassword, usedPasswordHashFunction, userData);
	}

	@Override
	public PasswordPolicyCheckResult validatePasswordOnResetByUser(String passwordToValidate, PasswordHash usedPasswordHashFunction, AuthUserBean userData)
			throws PasswordServiceException {
		return connectorFields.getPolicyDelegate().validatePasswordOnResetByUser(passwordToValidate, usedPasswordHashFunction, userData);
	}

	@Override
	public PasswordPolicyCheckResult validatePasswordOnResetByAdmin(String passwordToValidate, PasswordHash usedPasswordHashFunction, AuthUserBean userData)
			throws PasswordServiceException {
		return connectorFields.getPolicyDelegate().validatePasswordOnResetByAdmin(passwordToValidate, usedPasswordHashFunction, userData);
	}

	@Override
	public PasswordPolicyCheckResult validatePasswordOnLogin(String passwordToValidate, PasswordHash usedPasswordHashFunction, AuthUserBean userData)
			throws PasswordServiceException {
		return connectorFields.getPolicyDelegate().validatePasswordOnLogin(passwordToValidate, usedPasswordHashFunction, userData);
	}

	@Override
	public List<String> getAllUserIds() throws PersisterException {
		try {
			// Returns the userIdAttributeName values of all entries that match the user search
			// filter below each user search base, paged by searchResultPageSize; LDAP errors
			// become PersisterException.
			return getIdsBySearch(connectionPool, userIdAttributeName, getUserSearchContexts(), getAllUserIdsFilter(), searchResultPageSize);
		} catch (LDAPException e) {

			LOG.error(com.taldezo.iam.elog.api.LogTypes.TRACE_MESSAGE, "getAllUserIds() - LDAP exception", e);
			throw new PersisterException("Active Directory server error: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("NullAway")
	@Override
	public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy, boolean includeUserId) throws PersisterException {
		// Falls back to listing all users when there is nothing to search by: a null or empty
		// value, or no columns while includeUserId is false.
		if ((includeUserId || (contextDataCols != null && contextDataCols.length != 0)) && value != null && !value.isEmpty()) {
			List<Filter> filtersToOr = new ArrayList<>();
			// search for user id
			if (includeUserId) {
				// EXACT, or any strategy while suppressSubstringSearch is on, gives an equality
				// filter; otherwise a substring filter with only the middle component, matching
				// the value anywhere in the attribute.
				if (SearchStrategy.EXACT == strategy || suppressSubstringSearch) {
					filtersToOr.add(Filter.createEqualityFilter(userIdAttributeName, value));
				} else {
					filtersToOr.add(Filter.createSubstringFilter(userIdAttributeName, null,
							new String[] { value }, null));
				}
			}
			// search for given context value columns
			if (contextDataCols != null) {
				for (String contextDataCol : contextDataCols) {
					if (SearchStrategy.EXACT == strategy || suppressSubstringSearch) {
						filtersToOr.add(Filter.createEqualityFilter(contextDataCol, value));
					} else {
						filtersToOr.add(Filter.createSubstringFilter(contextDataCol, null,
								new String[]{value}, null));
					}
				}
			}
			// combine filter with ID-filter and OR
			Filter filter = Filter.createANDFilter(getAllUserIdsFilter(), Filter.createORFilter(filtersToOr));
			// search
			try {
				return getIdsBySearch(connectionPool, userIdAttributeName, getUserSearchContexts(), filter, searchResultPageSize);
			} catch (LDAPException e) {

				LOG.error(com.taldezo.iam.elog.api.LogTypes.TRACE_MESSAGE, "getMatchingUserIds() - Active Directory server exception", e);
				throw new PersisterException("Active Directory server exception: " + e.getMessage(), e);
			}
		} else {
			return getAllUserIds();
		}
	}

	// LicenseUserCounter API

	@Override
	public int getEfficientUserCountLimit() {
		return LICENSE_USER_COUNTING_LIMIT;
	}

	// Counts entries that match both the count filter and the user search filter; the count filter
	// is parsed on each call, so a value the parser rejects becomes PersisterException here.
	@Override
	public int countLicenseRelevantUsers() throws PersisterException {
		Filter filter = getAllUserIdsFilter();
		if (getUserCountSearchFilter() != null) {
			try {
				filter = Filter.createANDFilter(Filter.create(getUserCountSearchFilter()), filter);
			} catch (LDAPException e) {
				throw new PersisterException("filter error", e);
			}
		}
		return countIdsBySearch(connectionPool, userIdAttributeName, getUserSearchContexts(), filter, searchResultPageSize);
	}

    // UserIterator API

    @Override
    public int countMatchingUsers(Filter filter)
    {
        // The caller's filter is narrowed by the user search filter, so counts never include
        // entries outside the configured user set; streaming entries below does the same.
        Filter internalFilter = createInternalFilter(filter);
        return countIdsBySearch(connectionPool, userIdAttributeName, getUserSearchContexts(), internalFilter, searchResultPageSize);
    }

    @Override
    public Stream<SearchResultEntry> getLdapEntriesBySearch(List<String> attributes, Filter filter)
    {
        Filter internalFilter = createInternalFilter(filter);
        return getLdapEntriesBySearch(connectionPool, attributes, getUserSearchContexts(), internalFilter, searchResultPageSize);
    }

    // A null filter means all configured users; otherwise the caller's filter is ANDed after the
    // user search filter.
    private Filter createInternalFilter(Filter filter)
    {
        if (filter == null)
        {
            return getAllUserIdsFilter();
        }

        return Filter.createANDFilter(getAllUserIdsFilter(), filter);
    }

	@SuppressWarnings("NullAway")
	@Override
	public CredentialBean getPersistentCredentialByUsername(String userId) throws NotUniqueException, NotFoundException, PersisterException {
		// Builds the credential from the same unique lookup as users; not-unique and not-found
		// pass through, only LDAP errors are wrapped.
		try {
			SearchResultEntry searchEntry = findUniqueUser(userId);
			return convertToCredential(searchEntry);
		} catch (LDAPException e) {

			LOG.error(com.taldezo.iam.elog.api.LogTypes.TRACE_MESSAGE, "getPersistentCredentialByUsername() - Active Directory server exception", e);
			throw new PersisterException("Active Directory server exception: " + e.getMessage(), e);
		}
	}

	// Unlike makeUserPersistent it posts no events and needs no particular bean type: it reloads
	// the entry, does nothing when the beans are equal, and otherwise writes the diff of
	// credential attribute and context data unless read-only.
	@SuppressWarnings("NullAway")
	@Override
	public void makeCredentialPersistent(String userId, CredentialBean credentialInMemory) throws NotFoundException, NotUniqueException, PersisterException {
		Objects.requireNonNull(userId, "userId must not be null");
		Objects.requireNonNull(credentialInMemory, "credentialInMemory must not be null");
		final ModifyRequest modRequest;
		DN entryDnFromSearchResult;
		final CredentialBean credentialInActiveDirectory;
		try {
			SearchResultEntry searchEntry = findUniqueUser(userId);
			entryDnFromSearchResult = searchEntry.getParsedDN();
			credentialInActiveDirectory = convertToCredential(searchEntry);
		} catch (LDAPException e) {

			LOG.error(com.taldezo.iam.elog.api.LogTypes.TRACE_MESSAGE, "makeCredentialPersistent() - failed getting original credential from Active Directory", e);
			throw new PersisterException("naming exception reloading credential: " + e.getMessage(), e);
		}
		// Equal beans skip the attribute comparison entirely, so no modify request is built.
		if (credentialInMemory.equals(credentialInActiveDirectory)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("makeCredentialPersistent() - nothing to do, credential in memory is equal to credential in Active Directory: "
						+ credentialInMemory);
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("makeCredentialPersistent() - updating from memory: " + credentialInMemory + ", to Active Directory: " + credentialInActiveDirectory);
			}
			List<Modification> modItems = new ArrayList<>();
			// compare first credential part
			if (StringUtils.isNotBlank(credentialDataAttribute)) {
				// A missing current value on either side is passed on as null rather than
				// dereferenced; whether bytes or strings are compared follows the binary attribute
				// list.
				if (isBinaryAttribute(credentialDataAttribute)) {
					updateBinaryValue(modItems, credentialDataAttribute,
							credentialInMemory.getCurrent() == null ? null : credentialInMemory.getCurrent().getBinaryData(),
							credentialInActiveDirectory.getCurrent() == null ? null : credentialInActiveDirectory.getCurrent().getBinaryData());
				} else {
					updateStringValue(modItems, credentialDataAttribute,
							credentialInMemory.getCurrent() == null ? null : credentialInMemory.getCurrent().getStringData(),
							credentialInActiveDirectory.getCurrent() == null ? null : credentialInActiveDirectory.getCurrent().getStringData());
				}
			}
			// compare extended data container
			updateContextDataContainer(modItems, contextDataAttributes,
					credentialInMemory.getContextDataContainer(), credentialInActiveDirectory.getContextDataContainer());
			// update in Active Directory
			if (!isReadOnly && !modItems.isEmpty()) {
				// Built from the DN parsed from the reloaded entry rather than from the user ID.
				modRequest = new ModifyRequest(entryDnFromSearchResult, modItems);
				applyModificationItems(connectionPool, modRequest);
			}
		}
	}

	// Compared case-insensitively, so objectguid and OBJECTGUID both count; with
	// isImmutableIDAttribute below this lets the base class recognise the two identifiers that the
	// contextDataAttributes description calls read-only.
	@Override
	protected boolean isGUIDAttribute(String attributeName) {
		// Microsoft Active Directory supports "Global Unique Identifier" (GUID):
		return "objectGUID".equalsIgnoreCase(attributeName);
	}

	@Override
	protected boolean isImmutableIDAttribute(String attributeName) {
		// Microsoft Active Directory supports "ImmutableID":
		return "ImmutableID".equalsIgnoreCase(attributeName);
	}

	// Maps a bind with the given DN to a PasswordCheckResult: success is correct, an expired
	// password or one that must be reset still proves the value was right and counts as correct
	// with the matching flag, and every other failure, including locked accounts and unknown
	// errors, counts as incorrect.
	private PasswordCheckResult checkPasswordForDN(String userDn, String password) {
		// Same guard as in authenticate: an empty password is answered as incorrect without
		// sending a bind.
		if (StringUtils.isEmpty(password)) {
			return new PasswordCheckResult(false);
		}
		LOG.debug("checkPasswordForDN() - trying to bind to AD with DN: \"" + userDn + "\"");
		SimpleBindRequest bindRequest = new SimpleBindRequest(userDn, password);
		Optional<LdapAuthenticationFailureMapper.DetailedFailure> failure = bindAndRevertAuthentication(bindRequest);
		if (failure.isEmpty()) {
			return new PasswordCheckResult(true);
		}
		if (failure.get() == LdapAuthenticationFailureMapper.DetailedFailure.PASSWORD_EXPIRED) {
			return new PasswordCheckResult(true).setPasswordExpired(true);
		}
		if (failure.get() == LdapAuthenticationFailureMapper.DetailedFailure.MUST_RESET_PASSWORD) {
			return new PasswordCheckResult(true).setPasswordChangeEnforced(true);
		}
		return new PasswordCheckResult(false);
	}

	// Returns empty only for a SUCCESS result. A non-success result returned without exception
	// becomes UNKNOWN; an LDAPException is mapped from its code and its diagnostic message, or the
	// general message when that is blank, and unknown outcomes are logged at info with the
	// exception.
	private Optional<LdapAuthenticationFailureMapper.DetailedFailure> bindAndRevertAuthentication(BindRequest bindRequest) {
		try {
			BindResult result = connectionPool.bindAndRevertAuthentication(bindRequest);
			if (result != null && result.getResultCode() == ResultCode.SUCCESS) {
				return Optional.empty();
			}
			LOG.debug("Bind failed: " + result);
			return Optional.of(LdapAuthenticationFailureMapper.DetailedFailure.UNKNOWN);
		} catch (LDAPException e) {
			int ldapResultCode = e.getResultCode().intValue();
			String ldapDiagMessage = StringUtils.isNotBlank(e.getDiagnosticMessage()) ? e.getDiagnosticMessage() : e.getMessage();
			LOG.debug("Bind failed: " + ldapDiagMessage);
			LdapAuthenticationFailureMapper.DetailedFailure failure = activeDirectoryFailureMapper.getDetailedFailure(ldapResultCode, ldapDiagMessage);
			if (failure == LdapAuthenticationFailureMapper.DetailedFailure.UNKNOWN) {
				LOG.info("Unknown LDAP failure: ", e);
			}
			return Optional.of(failure);
		}
	}

	private PasswordPolicy getExternalOrOwnPasswordPolicy() {
		// An injected policy wins; otherwise this connector's own validate methods run, which
		// delegate to connectorFields.
		return policy != null ? policy : this;
	}

	// Stamps each result of authenticate with the plugin context value, a short method description
	// and a USERNAME plus PASSWORD method; factor info is only initialised when none is set, so
	// PASSWORD_AD info attached earlier survives. A null result passes through unchanged.
	private AuthenticationResult addAuthResultMetaData(AuthenticationResult result) {
		if (result != null) {
			result.addValueToContextData("authPluginClassName", authPluginClassContextValue().contextValue());
			result.addValueToContextData("authMethodShortDesc", "Username/Password on Active Directory");
			result.initializeAuthenticationFactorInfoIfNotSet();
			result.setAuthenticationMethod(new CombinedAuthenticationMethod(KnownAuthenticationMethods.USERNAME, KnownAuthenticationMethods.PASSWORD));
		}
		return result;
	}

	private AuthenticationFailed makeAuthResultFromActiveDirectoryErrorMessage(int resultCode, String ldapErrorMessage, Authentee authentee) {
		// The mapper may return null; any such case becomes PASSWORD_WRONG, which authenticate
		// also uses to predict the soft lock.
		AuthenticationFailed authFailure = activeDirectoryFailureMapper.getAuthenticationFailure(resultCode, ldapErrorMessage, authentee);
		if (authFailure != null) {
			return authFailure;
		}
		return AuthenticationFailedPassword.PASSWORD_WRONG.createResult();
	}

	/**
	 * @param userId represents the user we want to find within LDAP
	 * @return {@link SearchResultEntry} that represents the user
	 * @throws LDAPException when the search fails in unexpected ways
	 * @throws NotUniqueException when more than one user with {@code userId} is found
	 * @throws NotFoundException when no user with {@code userId} is found
	 */
	private SearchResultEntry findUniqueUser(String userId) throws LDAPException, NotUniqueException, NotFoundException {
		Objects.requireNonNull(userId, "The argument userId must not be null.");
		// The directory sees only the converted name, and the not-unique and not-found messages
		// quote that converted name too.
		String transformedUsername = transformUsername(userId);
		final Filter filter;
		// Without a user search filter the query is only (userIdAttributeName=name); with the
		// defaults it is for example (&(objectCategory=user)(sAMAccountName=jdoe)).
		// Filter.createEqualityFilter keeps the name as a value, so a name such as jdoe* is
		// matched literally, not as a wildcard.
		if (getUserSearchFilter() == null) {
			filter = Filter.createEqualityFilter(userIdAttributeName, transformedUsername);
		} else {
			filter = Filter.createANDFilter(Filter.create(getUserSearchFilter()),
					Filter.createEqualityFilter(userIdAttributeName, transformedUsername));
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("findUserDn() - searching user in AD below nodes " + connectorFields.getUserSearchBases() + ", scope=" + LogUtil.quote(userSearchScope.name()) + ", query=" + LogUtil.quote(filter.toString()));
		}
		Optional<SearchResultEntry> finalResult = Optional.empty();
		// Reads the bases from connectorFields, so afterConfigActivation must have run before any
		// lookup.
		for (String searchBase : connectorFields.getUserSearchBases()) {
			SearchRequest req = new SearchRequest(searchBase, userSearchScope.getScope(), filter, new String[0]);
			Optional<SearchResultEntry> searchResult = lookupUniqueEntryForNode(searchBase, req);
			// Example: with bases A and B, a hit only in B is returned, while hits in both throw
			// NotUniqueException even though each base alone held a single match.
			if (searchResult.isPresent() && finalResult.isPresent()) {
				throw new NotUniqueException("User ID \"" + transformedUsername + "\" not unique.");
			}
			// Optional.or keeps the first hit; later bases are still searched only to detect
			// duplicates.
			finalResult = finalResult.or(() -> searchResult);
		}
		if (finalResult.isEmpty()) {
			throw new NotFoundException("User with user ID \"" + transformedUsername + "\" not found.");
		}
		return finalResult.get();
	}

	/**
	 * Transforms the username by applying the configured username transformation regular expressions and replacements. If the username does not
	 * match the pattern, the original string is returned.
	 */
	private String transformUsername(String username) {
		if (usernameConversionPattern == null) {
			return username;
		}
		Matcher matcher = usernameConversionPattern.matcher(username);
		// matches() needs the whole name to fit the pattern; example: pattern user\.(.*) with
		// replacement $1 turns user.jdoe into jdoe, while jdoe stays jdoe because it does not
		// match.
		if (matcher.matches()) {
			String transformedUsername = matcher.replaceAll(usernameConversionReplacement);
			LOG.debug(String.format("Transforming username %s to %s", LogUtil.quote(username), LogUtil.quote(transformedUsername)));
			return transformedUsername;
		} else {
			LOG.debug(String.format("Skipping username transformation. Pattern %s does not match username %s", LogUtil.quote(usernameConversionPattern.pattern()),
					LogUtil.quote(username)));
		}
		return username;
	}

	// searchForEntry returns the single matching entry or null; when more than one entry matches
	// it fails with SIZE_LIMIT_EXCEEDED, which becomes NotUniqueException for this base. Any other
	// search error propagates as is.
	private Optional<SearchResultEntry> lookupUniqueEntryForNode(String searchBase, SearchRequest req) throws NotUniqueException, LDAPSearchException {
		try {
			return Optional.ofNullable(connectionPool.searchForEntry(req));
		} catch (LDAPSearchException e) {
			if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
				throw new NotUniqueException("More than one entry found below node \"" + searchBase + "\" with query \"" + req.toString() + "\": " + e.getExceptionMessage());
			} else {
				throw e;
			}
		}
	}

	/**
	 * Filters for role matching the configured filter patterns
	 *
	 * @param unfilteredRoles the roles that shall be filtered
	 * @return an array of roles that match the conditions set by the defined filter patterns; if no filter patterns were defined, all roles are returned
	 */
	private String[] filterRoles(Iterable<String> unfilteredRoles) {
		List<String> filteredRoles = new ArrayList<>();
		for (String role : unfilteredRoles) {
			if (roleMatchesFilter(role)) {
				filteredRoles.add(role);
			}
		}
		// Keeps the iteration order of the given set, which is a HashSet at the caller, so the
		// role order in the array is not defined.
		return filteredRoles.toArray(String[]::new);
	}

	/**
	 * Checks whether a role matches any of the role filters.
	 * If no role filters are configured, the method returns always true.
	 */
	private boolean roleMatchesFilter(String role) {
		if (roleFilters.isEmpty()) {
			return true;
		}
		for (Pattern roleFilter : roleFilters) {
			// Example: filters [OWA, admin] keep OWA but drop Admins and OWA-Users, since each
			// pattern must match the whole name; if the patterns were compiled case-insensitively,
			// ADMIN would pass.
			if (roleFilter.matcher(role).matches()) {
				return true;
			}
		}
		return false;
	}

	// Builds a user bean from one entry: filtered roles, account state from the mode-specific
	// readers, the soft lock on top, login timestamps and context data. It never adds static
	// roles; callers that need them call addStaticRolesToUser afterwards.
	@Nonnull
	@Override
	public AuthUserBeanImpl convertToUser(SearchResultEntry ldapUserEntry) {
		// Runs one group search per group search base on every conversion, including every
		// authentication attempt and every persist call.
		final String[] userRoles = determineAndFilterUserRoles(ldapUserEntry);
		// The user name is read from the entry with null as default when the attribute is absent.
		String ldapUserId = LdapUtils.readString(ldapUserEntry, userIdAttributeName, null);
		AuthUserBeanImpl user = new AuthUserBeanImpl(ldapUserId, userRoles, null);
		user.setPasswordChangeForced(adMode().hasPasswordToBeChangedAtLogin(ldapUserEntry));
		user.setLatestPasswordChangeTimestamp(adMode().passwordWasLastSetAtDate(ldapUserEntry));
		user.setNextEnforcedPasswordChangeTimestamp(adMode().passwordExpiresAtDate(ldapUserEntry));
		user.setLocked(adMode().isAccountLocked(ldapUserEntry));
		user.setInvalidFlag(adMode().isAccountDisabled(ldapUserEntry));
		// validTo is only set for accounts that can expire and stays unset for the others.
		if (!adMode().doesAccountNeverExpire(ldapUserEntry)) {
			user.setValidTo(adMode().accountExpiresAtDate(ldapUserEntry));
		}
		// The bean's initial failed-login count goes in as the second argument, and the returned
		// count replaces it.
		int badPwdCount = adMode().badPasswordCount(ldapUserEntry, user.getFailedLogins());
		user.setFailedLogins(badPwdCount);
		// Only applies when the mode reader did not already report the account as locked; in that
		// case the bean is locked with reason TOO_MANY_LOGIN_FAILED.
		if(!user.isLocked() && isUserLockedBasedOnBadPwdCount(badPwdCount)) {
			user.setLocked();
			user.setLockReason(PredefinedLockReason.TOO_MANY_LOGIN_FAILED.getResourceKey());
		}
		// Not read from the entry; set to 0 on every conversion.
		user.setTotalLogins(0);
		Date badPwdTimestamp = adMode().badPwdTimestamp(ldapUserEntry);
		Date lastSuccLogonTimestamp = adMode().lastLogon(ldapUserEntry);
		// The latest attempt is the later of the last successful logon and the last bad password
		// time.
		user.setLatestLoginAttempt(computeLatestLoginAttempt(lastSuccLogonTimestamp, badPwdTimestamp));
		user.setLatestSuccessfulLogin(lastSuccLogonTimestamp);
		// set the context data
		Map<String, Object> mutableContextData = new HashMap<>(user.getContextData());
		// readContextData fills a mutable copy of the bean's map, which putAllContextData then
		// copies back into the bean.
		readContextData(mutableContextData, ldapUserEntry, contextDataAttributes);
		user.putAllContextData(mutableContextData);
		if (StringUtils.isNotBlank(userDNContextDataAttribute)) {
			user.putContextDataValue(userDNContextDataAttribute, ldapUserEntry.getDN());
		}
		return user;
	}

	// The set merges roles found both by group search and in memberOf before the role filters
	// apply to the union.
	private String[] determineAndFilterUserRoles(SearchResultEntry ldapUser) {
		Set<String> userRoles = Sets.newHashSet();
		userRoles.addAll(determineUserRolesFromUsersGroups(ldapUser));
		if (useGroupsFromMemberOfAttribute) {
			userRoles.addAll(determineUserRolesFromMemberOfAttribute(ldapUser));
		}
		return filterRoles(userRoles);
	}

	/**
	 * Reads the roles from the memberOf attribute of the ldapUser (the first RDN value of each group DN).
	 * The Groups Search configuration is not considered here.
	 */
	private Set<String> determineUserRolesFromMemberOfAttribute(SearchResultEntry ldapUser) {
		// A missing memberOf attribute yields no roles. Example:
		// CN=Admins,OU=groups,DC=company,DC=local gives Admins; only the first value of the first
		// RDN is kept, so equally named groups in different OUs become one role. An unparsable DN
		// throws IllegalStateException and fails the whole conversion.
		String[] memberOfValues = Optional.ofNullable(ldapUser.getAttribute("memberOf")).map(Attribute::getValues).orElse(new String[0]);
		Set<String> memberOfRoles = Sets.newHashSet();
		for (String memberOfValue : memberOfValues) {
			try {
				String[] values = new DN(memberOfValue).getRDN().getAttributeValues();
				if (values.length > 0) {
					memberOfRoles.add(values[0]);
				}
			} catch (LDAPException e) {
				throw new IllegalStateException(String.format("memberOf Attribute %s is not a valid DN.", memberOfValue), e);
			}
		}
		return memberOfRoles;
	}

	private Set<String> determineUserRolesFromUsersGroups(SearchResultEntry ldapUser) {
		List<SearchResultEntry> groups = searchUserGroups(ldapUser);
		Set<String> groupRoles = Sets.newHashSet();
		for (SearchResultEntry groupEntry : groups) {
			try {
				// Same first-RDN rule as for memberOf, applied to the DN of each group entry found
				// by search.
				String[] values = groupEntry.getRDN().getAttributeValues();
				if (values.length > 0) {
					groupRoles.add(values[0]);
				}
			} catch (LDAPException e) {
				throw new IllegalStateException("group entry has no DN and thus no RDN", e);
			}
		}
		return groupRoles;
	}

	/**
	 * Returns the group entries of the user found below all configured group search bases.
	 * The search bases are configured using {@link #groupSearchBases}.
	 */
	private List<SearchResultEntry> searchUserGroups(SearchResultEntry ldapUserEntry) {
		// Searches each base with the same filter; a failing search is logged as a warning and
		// skipped, so a failing base reduces the roles instead of failing the conversion.
		List<SearchResultEntry> allEntries = new ArrayList<>();
		for (String searchBase : groupSearchBases) {
			Filter groupFilter = getGroupFilter(ldapUserEntry);
			if (LOG.isDebugEnabled()) {
				LOG.debug("searching for groups below nodes " + groupSearchBases + ", scope=" + LogUtil.quote(groupSearchScope.name()) + ", query="
						+ LogUtil.quote(groupFilter));
			}
			SearchRequest req = new SearchRequest(searchBase, groupSearchScope.getScope(), groupFilter, new String[0]);
			try {
				SearchResult result = connectionPool.search(req);
				allEntries.addAll(result.getSearchEntries());
			} catch (LDAPException e) {

				LOG.warn(com.taldezo.iam.elog.api.LogTypes.TRACE_MESSAGE, "error fetching group entries: " + req + "; cause: " + e.getMessage());
			}
		}
		return allEntries;
	}

	/**
	 * Returns a filter query for searching groups for the given userEntry.
	 * The {@code userEntry} is used to find groups where the user is a member of.
	 * The {@link #groupSearchFilter} and {@link #determineLdapMatchingRuleAccordingToGroupNestingConfig()} are used to build the filter query.
	 */
	private Filter getGroupFilter(SearchResultEntry ldapUserEntry) {
		final Filter groupSearchFilterValue;
		try {
			// Parses the trimmed group search filter on every call; the configuration validator
			// rejects values that would fail here.
			groupSearchFilterValue = Filter.create(getGroupSearchFilter());
		} catch (LDAPException e) {
			throw new IllegalStateException("invalid group search filter expression", e);
		}
		String ldapMatchingRule = determineLdapMatchingRuleAccordingToGroupNestingConfig();
		// Example with the default filter and nesting on:
		// (&(objectClass=group)(member:<LDAP_MATCHING_RULE_IN_CHAIN>:=CN=jdoe,CN=Users,DC=company,DC=local));
		// with nesting off the rule ID is null. The user DN is the assertion value, so it is
		// matched as one value and not parsed as filter text.
		Filter usernameFilter = Filter.createExtensibleMatchFilter(ATTRIBUTE_MEMBER, ldapMatchingRule, false, ldapUserEntry.getDN());
		return Filter.createANDFilter(groupSearchFilterValue, usernameFilter);
	}

	private String determineLdapMatchingRuleAccordingToGroupNestingConfig() {
		if (resolveNestedGroups) {
			return LDAP_MATCHING_RULE_IN_CHAIN;
		} else {
			return null;
		}
	}

	// Returns the later of the two dates, the successful one on a tie; example: success at 10:00
	// and failure at 10:05 give 10:05. With one date present that one is returned, with none null.
	private Date computeLatestLoginAttempt(Date successfulDate, Date failedDate) {
		if (failedDate != null && successfulDate != null) {
			return successfulDate.compareTo(failedDate) >= 0 ?
					successfulDate :
					failedDate;
		} else {
			if (failedDate != null) {
				return failedDate;
			} else if (successfulDate != null) {
				return successfulDate;
			} else {
				return null;
			}
		}
	}

    private CredentialBean convertToCredential(SearchResultEntry attrs)
    {
        final CredentialBean cred;
        // Credential data is read as binary or string depending on whether credentialDataAttribute
        // is a configured binary attribute, with null when absent; context data then goes into the
        // bean's own container.
        if (isBinaryAttribute(credentialDataAttribute))
        {
            cred = new CredentialBeanImpl(LdapUtils.readBinary(attrs, credentialDataAttribute, null));
        }
        else
        {
            cred = new CredentialBeanImpl(LdapUtils.readString(attrs, credentialDataAttribute, null));
        }
        readContextData(cred.getContextDataContainer(), attrs, contextDataAttributes);
        return cred;
    }

	private void addStaticRolesToUser(AuthUserBeanImpl user) {
		// Each configured string is parsed with Role.parseRole and added without passing through
		// the role filters.
		if (!staticRoles.isEmpty()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("addStaticRolesToUser() - adding static roles " + staticRoles + " to user " + LogUtil.quote(user.getName()));
			}
			for (String r : staticRoles) {
				user.addRole(Role.parseRole(r));
			}
		}
	}

	// Only three kinds of changes are ever produced: the context-data diff, an unlock, and forcing
	// a password change; locking a user or clearing a forced password change is never written.
	private List<Modification> buildModifications(AuthUserBean userInMemory, AuthUserBean userInLdap) {
		// build modification items list
		List<Modification> modItems = new ArrayList<>();
		// compare extended data container
		updateContextDataContainer(modItems, contextDataAttributes,
				userInMemory.getContextData(), userInLdap.getContextData());
		// compare latest locking state
		if (!userInMemory.isLocked() && userInLdap.isLocked()) {
			// The concrete unlock modification comes from the current mode, so DS and LDS can
			// write different attributes.
			modItems.add(adMode().unlockUser());
		}
		// compare password change forced
		if (userInMemory.isPasswordChangeForced() && !userInLdap.isPasswordChangeForced()) {
			// Forcing a change is one-way here: an in-memory false never clears a flag that the
			// directory reports as set.
			modItems.add(adMode().enforcePasswordChange());
		}
		return modItems;
	}

	private void postVetoableEvent(VetoableEvent event) throws PersisterException {
		// Guava's EventBus created with its no-argument constructor delivers to subscribers on the
		// posting thread, so isVetoed already reflects every listener when it is checked; a veto
		// becomes PersisterException.
		this.userChangeEventBus.post(event);
		if (event.isVetoed()) {
			throw new PersisterException("BeforeUsernameChangeEvent has been vetoed.");
		}
	}

	/**
	 * @param userId the id of the user for which the password shall be changed
	 * @param newPassword the new password
	 * @param checkServersidePolicy true if the change operation should fail if the new password fails the AD password policies
	 * @param unlock true if the user should also be unlocked
	 * @return true if the password update has succeeded, otherwise false (the AD policy prohibited the password change)
	 * @throws PasswordServiceException the password could not be set on the server, e.g. due to connection problems
	 */
	private boolean setPasswordOnServer(String userId, String newPassword, boolean checkServersidePolicy, boolean unlock) throws PasswordServiceException {
		Objects.requireNonNull(userId, "userId must not be null");
		Objects.requireNonNull(newPassword, "newPassword must not be null");

		try {
			// Looks the user up again by ID, so each change or reset costs a second search after
			// the caller's own lookup.
			String dn = findUniqueUser(userId).getDN();
			LOG.debug("setPasswordOnServer() - trying to set password of user \"" + userId + "\" with DN: \"" + dn + "\"");
			List<Modification> modItems = new ArrayList<>();
			// Password and optional unlock travel in one LDAP modify request, which the directory
			// applies as a whole or not at all.
			modItems.add(adMode().changeAndEncodePassword(newPassword));
			if (unlock) {
				modItems.add(adMode().unlockUser());
			}
			ModifyRequest modRequest = new ModifyRequest(dn, modItems);
			// check server-side password policies if wanted
			Control policyHintControl = getPolicyHintsControl();
			// The hints control is attached only when both requested and available from
			// connectorFields; otherwise the modify goes out without it.
			if (checkServersidePolicy && policyHintControl != null) {
				modRequest.addControl(policyHintControl);
			}
			// set new password
			try {
				connectionPool.modify(modRequest);
				return true;
			} catch (LDAPException e) {

				// parse server-side error to check if new password may have been rejected by the password policy
				Optional<ServerError> detectedError = ServerError.parseServerError(e.getResultCode().intValue(), e.getDiagnosticMessage());
				// A password-restriction error means the directory refused the value itself, so
				// false is returned instead of an exception; it is logged only when no server-side
				// check was requested.
				if (detectedError.isPresent() && detectedError.get() == ServerError.PASSWORD_RESTRICTION) {
					if (!checkServersidePolicy) {
						LOG.info("Could not set new password on AD for user \"" + userId + "\". AD error message is: " + ExceptionUtils.getNestedCauses(e));
						if (LOG.isDebugEnabled()) {
							// with exception in debug and trace mode
							LOG.debug("Could not set new password on AD for user \"" + userId + "\"", e);
						}
					}
					return false;
				}
				// another LDAP error occurred
				if (detectedError.isPresent() && detectedError.get() == ServerError.NO_SSL_FOR_PWD_CHANGE) {
					// A missing-SSL error is logged as a configuration error and raised as
					// FailureException, whose message names the missing SSL connection.
					LOG.warn(com.taldezo.iam.elog.api.LogTypes.CONFIGURATION_ERROR,
							"Failed to change password on AD: " + e.getDiagnosticMessage());
					throw new FailureException("Changing the user password requires an SSL connection to the Active Directory server.");
				}
				// Any other modify failure becomes PasswordServiceException carrying the
				// diagnostic message and the original exception.
				throw new PasswordServiceException("could not set new password on server: " + e.getDiagnosticMessage(), e);
			}
		} catch (NotUniqueException | NotFoundException | LDAPException e) {

			// Wraps failures of the user lookup at the top of this method, naming the user ID.
			throw new PasswordServiceException("Error setting password for user \"" + userId + "\": " + e.getMessage(), e);
		}
	}

	private Control getPolicyHintsControl() {
		return connectorFields.getPolicyHintsControl();
	}

	private Filter getAllUserIdsFilter() {
		// Parses the trimmed user search filter on every call; a parse failure becomes
		// IllegalStateException, which validateConfiguration guards against at configuration time.
		try {
			return Filter.create(getUserSearchFilter());
		} catch (LDAPException e) {
			throw new IllegalStateException("invalid user search filter expression", e);
		}
	}

	private List<LdapSearchContext> getUserSearchContexts() {
		// Rebuilt on each call from userSearchBases in order, each paired with the search level of
		// userSearchScope.
		final List<LdapSearchContext> searchContexts = Lists.newLinkedList();
		for (String searchBase : userSearchBases) {
			searchContexts.add(new LdapSearchContext(searchBase, userSearchScope.getSearchLevel()));
		}
		return searchContexts;
	}

	@Override
	public UserStore getUserStore() {
		// Wraps this connector as an LDAP user store, so that store's lookups run through this
		// connector.
		return LdapUserStore.of(this);
	}

	@Override
	public String getUserIdAttributeName() {
		return userIdAttributeName;
	}

	private String getUserSearchFilter() {
		return LdapSearchFilter.trimFilter(this.userSearchFilter);
	}

	private String getUserCountSearchFilter() {
		return LdapSearchFilter.trimFilter(this.userCountSearchFilter);
	}

	private String getGroupSearchFilter() {
		return LdapSearchFilter.trimFilter(this.groupSearchFilter);
	}

	@Override
	public boolean isSuppressSubstringSearch() {
		return suppressSubstringSearch;
	}

    // Alternative to field injection; like the all-arguments constructor it leaves
    // afterConfigActivation to the caller.
    @SuppressFBWarnings(justification = "generated code")
    public static ActiveDirectoryConnectorBuilder builder()
    {
        return new ActiveDirectoryConnectorBuilder();
    }

    // Leaves every field at its Java default, including the booleans whose annotated defaults are
    // true, so those defaults apply only once the values are filled in afterwards.
    @SuppressFBWarnings(justification = "generated code")
    public ActiveDirectoryConnector()
    {
    }

    // Collects each setting in a same-named field and hands all of them to the all-arguments
    // constructor in build. Unset fields keep Java defaults, so softAccountLock stays null (no
    // soft lock) and resolveNestedGroups stays false despite its annotated default of true.
    @SuppressWarnings("NullAway.Init")
    @SuppressFBWarnings(justification = "generated code")
    public static class ActiveDirectoryConnectorBuilder
    {
        @SuppressFBWarnings(justification = "generated code")
        private PoolingLDAPInterface connectionPool;

        @SuppressFBWarnings(justification = "generated code")
        private boolean isReadOnly;

        @SuppressFBWarnings(justification = "generated code")
        private String userIdAttributeName;

        @SuppressFBWarnings(justification = "generated code")
        private String credentialDataAttribute;

        @SuppressFBWarnings(justification = "generated code")
        private List<String> userSearchBases;

        @SuppressFBWarnings(justification = "generated code")
        private SearchScope userSearchScope;

        @SuppressFBWarnings(justification = "generated code")
        private String userSearchFilter;

        @SuppressFBWarnings(justification = "generated code")
        private Pattern usernameConversionPattern;

        @SuppressFBWarnings(justification = "generated code")
        private String usernameConversionReplacement;

        @SuppressFBWarnings(justification = "generated code")
        private List<String> groupSearchBases;

        @SuppressFBWarnings(justification = "generated code")
        private SearchScope groupSearchScope;

        @SuppressFBWarnings(justification = "generated code")
        private String groupSearchFilter;

        @SuppressFBWarnings(justification = "generated code")
        private boolean resolveNestedGroups;

        @SuppressFBWarnings(justification = "generated code")
        private List<String> staticRoles;

        @SuppressFBWarnings(justification = "generated code")
        private List<Pattern> roleFilters;

        @SuppressFBWarnings(justification = "generated code")
        private boolean matchRolesCaseSensitive;

        @SuppressFBWarnings(justification = "generated code")
        private boolean useGroupsFromMemberOfAttribute;

        @SuppressFBWarnings(justification = "generated code")
        private int searchResultPageSize;

        @SuppressFBWarnings(justification = "generated code")
        private boolean suppressSubstringSearch;

        @SuppressFBWarnings(justification = "generated code")
        private Integer softAccountLock;

        @SuppressFBWarnings(justification = "generated code")
        private boolean unlockUserOnPasswordReset;

        @SuppressFBWarnings(justification = "generated code")
        private boolean checkServersidePasswordPoliciesOnChange;

        @SuppressFBWarnings(justification = "generated code")
        private List<String> contextDataAttributes;

        @SuppressFBWarnings(justification = "generated code")
        private List<String> binaryAttributes;

        @SuppressFBWarnings(justification = "generated code")
        private List<String> readOnlyAttributes;

        @SuppressFBWarnings(justification = "generated code")
        private String userDNContextDataAttribute;

        @SuppressFBWarnings(justification = "generated code")
        private List<UserChangeEventListener> userChangeEventListeners;

        @SuppressFBWarnings(justification = "generated code")
        private String domainDN;

        @SuppressFBWarnings(justification = "generated code")
        private String passwordSettingsContainerDN;

        @SuppressFBWarnings(justification = "generated code")
        private String userCountSearchFilter;

        @SuppressFBWarnings(justification = "generated code")
        private boolean adLdsMode;

        @SuppressFBWarnings(justification = "generated code")
        ActiveDirectoryConnectorBuilder()
        {
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder connectionPool(PoolingLDAPInterface connectionPool)
        {
            this.connectionPool = connectionPool;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder isReadOnly(boolean isReadOnly)
        {
            this.isReadOnly = isReadOnly;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder userIdAttributeName(String userIdAttributeName)
        {
            this.userIdAttributeName = userIdAttributeName;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder credentialDataAttribute(String credentialDataAttribute)
        {
            this.credentialDataAttribute = credentialDataAttribute;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder userSearchBases(List<String> userSearchBases)
        {
            this.userSearchBases = userSearchBases;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder userSearchScope(SearchScope userSearchScope)
        {
            this.userSearchScope = userSearchScope;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder userSearchFilter(String userSearchFilter)
        {
            this.userSearchFilter = userSearchFilter;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder usernameConversionPattern(Pattern usernameConversionPattern)
        {
            this.usernameConversionPattern = usernameConversionPattern;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder usernameConversionReplacement(String usernameConversionReplacement)
        {
            this.usernameConversionReplacement = usernameConversionReplacement;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder groupSearchBases(List<String> groupSearchBases)
        {
            this.groupSearchBases = groupSearchBases;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder groupSearchScope(SearchScope groupSearchScope)
        {
            this.groupSearchScope = groupSearchScope;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder groupSearchFilter(String groupSearchFilter)
        {
            this.groupSearchFilter = groupSearchFilter;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder resolveNestedGroups(boolean resolveNestedGroups)
        {
            this.resolveNestedGroups = resolveNestedGroups;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder staticRoles(List<String> staticRoles)
        {
            this.staticRoles = staticRoles;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder roleFilters(List<Pattern> roleFilters)
        {
            this.roleFilters = roleFilters;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder matchRolesCaseSensitive(boolean matchRolesCaseSensitive)
        {
            this.matchRolesCaseSensitive = matchRolesCaseSensitive;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder useGroupsFromMemberOfAttribute(boolean useGroupsFromMemberOfAttribute)
        {
            this.useGroupsFromMemberOfAttribute = useGroupsFromMemberOfAttribute;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder searchResultPageSize(int searchResultPageSize)
        {
            // The builder's default here is plain 0, not the annotated 1000.
            this.searchResultPageSize = searchResultPageSize;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder suppressSubstringSearch(boolean suppressSubstringSearch)
        {
            this.suppressSubstringSearch = suppressSubstringSearch;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder softAccountLock(Integer softAccountLock)
        {
            // null leaves soft locking off; 0 locks after any recorded bad password, since a count
            // of 1 already exceeds it.
            this.softAccountLock = softAccountLock;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder unlockUserOnPasswordReset(boolean unlockUserOnPasswordReset)
        {
            this.unlockUserOnPasswordReset = unlockUserOnPasswordReset;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder checkServersidePasswordPoliciesOnChange(boolean checkServersidePasswordPoliciesOnChange)
        {
            this.checkServersidePasswordPoliciesOnChange = checkServersidePasswordPoliciesOnChange;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder contextDataAttributes(List<String> contextDataAttributes)
        {
            this.contextDataAttributes = contextDataAttributes;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder binaryAttributes(List<String> binaryAttributes)
        {
            this.binaryAttributes = binaryAttributes;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder readOnlyAttributes(List<String> readOnlyAttributes)
        {
            this.readOnlyAttributes = readOnlyAttributes;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder userDNContextDataAttribute(String userDNContextDataAttribute)
        {
            this.userDNContextDataAttribute = userDNContextDataAttribute;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder userChangeEventListeners(List<UserChangeEventListener> userChangeEventListeners)
        {
            // Must be non-null before afterConfigActivation, which iterates the list.
            this.userChangeEventListeners = userChangeEventListeners;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder domainDN(String domainDN)
        {
            this.domainDN = domainDN;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder passwordSettingsContainerDN(String passwordSettingsContainerDN)
        {
            this.passwordSettingsContainerDN = passwordSettingsContainerDN;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder userCountSearchFilter(String userCountSearchFilter)
        {
            this.userCountSearchFilter = userCountSearchFilter;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnectorBuilder adLdsMode(boolean adLdsMode)
        {
            this.adLdsMode = adLdsMode;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ActiveDirectoryConnector build()
        {
            // Arguments follow the constructor's positional order; several adjacent parameters
            // share a type, such as the List<String> ones, so a swap would still compile and has
            // to be caught by reading against the constructor signature.
            return new ActiveDirectoryConnector(this.connectionPool, this.isReadOnly, this.userIdAttributeName,
                    this.credentialDataAttribute, this.userSearchBases, this.userSearchScope,
                    this.userSearchFilter, this.usernameConversionPattern, this.usernameConversionReplacement,
                    this.groupSearchBases, this.groupSearchScope, this.groupSearchFilter, this.resolveNestedGroups,
                    this.staticRoles, this.roleFilters, this.matchRolesCaseSensitive,
                    this.useGroupsFromMemberOfAttribute, this.searchResultPageSize, this.suppressSubstringSearch,
                    this.softAccountLock, this.unlockUserOnPasswordReset, this.checkServersidePasswordPoliciesOnChange,
                    this.contextDataAttributes, this.binaryAttributes, this.readOnlyAttributes,
                    this.userDNContextDataAttribute, this.userChangeEventListeners, this.domainDN,
                    this.passwordSettingsContainerDN, this.userCountSearchFilter, this.adLdsMode);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString()
        {
            // Lists every builder field by name and value in declaration order, using each value's
            // own toString.
            return "ActiveDirectoryConnector.ActiveDirectoryConnectorBuilder(connectionPool=" + this.connectionPool
                    + ", isReadOnly=" + this.isReadOnly + ", userIdAttributeName=" + this.userIdAttributeName
                    + ", credentialDataAttribute=" + this.credentialDataAttribute + ", userSearchBases="
                    + this.userSearchBases + ", userSearchScope=" + this.userSearchScope + ", userSearchFilter="
                    + this.userSearchFilter + ", usernameConversionPattern=" + this.usernameConversionPattern
                    + ", usernameConversionReplacement=" + this.usernameConversionReplacement + ", groupSearchBases="
                    + this.groupSearchBases + ", groupSearchScope=" + this.groupSearchScope + ", groupSearchFilter="
                    + this.groupSearchFilter + ", resolveNestedGroups=" + this.resolveNestedGroups + ", staticRoles="
                    + this.staticRoles + ", roleFilters=" + this.roleFilters + ", matchRolesCaseSensitive="
                    + this.matchRolesCaseSensitive + ", useGroupsFromMemberOfAttribute="
                    + this.useGroupsFromMemberOfAttribute + ", searchResultPageSize=" + this.searchResultPageSize
                    + ", suppressSubstringSearch=" + this.suppressSubstringSearch + ", softAccountLock="
                    + this.softAccountLock + ", unlockUserOnPasswordReset=" + this.unlockUserOnPasswordReset
                    + ", checkServersidePasswordPoliciesOnChange=" + this.checkServersidePasswordPoliciesOnChange
                    + ", contextDataAttributes=" + this.contextDataAttributes + ", binaryAttributes="
                    + this.binaryAttributes + ", readOnlyAttributes=" + this.readOnlyAttributes
                    + ", userDNContextDataAttribute=" + this.userDNContextDataAttribute
                    + ", userChangeEventListeners=" + this.userChangeEventListeners + ", domainDN=" + this.domainDN
                    + ", passwordSettingsContainerDN=" + this.passwordSettingsContainerDN + ", userCountSearchFilter="
                    + this.userCountSearchFilter + ", adLdsMode=" + this.adLdsMode + ")";
        }
    }
}
