/*
 * Defines the user-management settings of the admin application as a plugin configuration.
 * Annotated fields declare each property, the settings-page group it appears in and its defaults,
 * and getters pass the values to the rest of the application. A static validator works on the raw
 * plugin configuration: it chains cross-property checks that read effective values by property
 * name and stops at the first violation. After activation, a hook builds a role-specific selector
 * from the admin role settings, the global data source, the available roles and the selection
 * strategy. The role-aware getters delegate to that selector, so they only work once the hook has
 * run.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.admin.application.configuration.accountlink.AccountLinkManagementConfig;
import com.taldezo.iam.admin.application.configuration.token.TokenControllerIds;
import com.taldezo.iam.admin.application.configuration.usersearch.UserProfileItemSearchConfig;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.UserSearchFilter;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.user.UserLockedVisibility;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.application.configuration.validation.UsernameValidatorConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.configuration.rememberme.JspRememberMeConfig;
import com.taldezo.iam.common.application.configuration.rememberme.RememberMeConfig;
import com.taldezo.iam.common.application.configuration.user.UserManagementExtensionConfig;
import com.taldezo.iam.common.application.configuration.user.UserProfileValueProviderConfig;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

@Plugin(displayName = UsersConfiguration.USERS_CONFIGURATION_DISPLAY_NAME, description = "Configuration of users, i.e. authentication, authorization and management of users.")
@Groups(groupSequence = {"Basic Settings", UsersConfiguration.SEARCH_SETTINGS, UsersConfiguration.DETAIL_SETTINGS, UsersConfiguration.USER_TOKENS_SETTINGS,
		UsersConfiguration.USER_MANAGEMENT_EXTENSIONS_SETTINGS,
		"Advanced Settings"}, openGroups = {"Basic Settings", UsersConfiguration.USER_TOKENS_SETTINGS})
@AllArgsConstructor
@NoArgsConstructor
public class UsersConfiguration {

	// Used only by supportsInsertionAndDeletion, to log a data source plugin class whose
	// capabilities it cannot classify.
	private static final ELogger LOG = ELoggerFactory.getLogger(UsersConfiguration.class);
	static final String USERS_CONFIGURATION_DISPLAY_NAME = "Users Configuration";

	// Package-visible group names shared between @Groups and the field annotations.
	// DETAIL_SETTINGS is public, so code outside this package can refer to the same group.
	static final String SEARCH_SETTINGS = "User List/Search page";
	public static final String DETAIL_SETTINGS = "User Details Page - General";
	static final String USER_TOKENS_SETTINGS = "User Details Page - Authentication Tokens (Credentials)";
	static final String USER_MANAGEMENT_EXTENSIONS_SETTINGS = "User Details Page - User Management Extensions";

	// Token controllers shown in the credentials group. minElements = 1 applies only when the
	// property is set, because it stays optional. checkUniqueGenericTokenControllerIds rejects two
	// controllers that share an ID. In the builder, @Singular lets tokens be added one at a time.
	@PluginListProperty(
			optional = true,
			minElements = 1,
			description = "List of authentication tokens that can be managed in the Adminapp.",
			displayName = "Authentication Tokens (Credentials)"
	)
	@GroupProperty(groupIdentifier = USER_TOKENS_SETTINGS)
	private List<TokenController> authenticationTokens;
	// Must equal the field name above. The validator passes it to the value readers to read this
	// property from the raw configuration.
	public static final String AUTHENTICATION_TOKENS_PROPERTY = "authenticationTokens";

	// Declared default is true. checkUserRepositoryCapabilities rejects true when the configured
	// data source cannot insert and delete users, so a read-only source requires this to be false.
	@BooleanProperty(optional = true,
			defaultValue = "true",
			description = "If this property is enabled, user data (profile items, roles and validity) are editable, new users can be inserted, and users can be deleted.",
			displayName = "Users Are Editable")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean editable;
	// Property-name key for editable, read only in checkUserRepositoryCapabilities.
	private static final String EDITABLE_PROPERTY = "editable";
	public static final String USERS_ARE_EDITABLE_DISPLAY_NAME = "Users Are Editable";

	// Global list of assignable roles. It is passed to RoleSpecificConfigSelector, which answers
	// getAvailableUserRoles per admin. getDefaultAvailableUserRoles returns this list unchanged.
	@StringListProperty(optional = true,
			exampleElements = {"employee", "customer"},
			description = "<p>Set of roles assignable to users.</p>\n"
					+ "<p>Translations for the roles displayed in the Adminapp user management UI can be defined using the\n"
					+ "Adminapp translation keys <tt>roles.user.labels.[rolename]</tt>.</p>\n"
					+ "<p>This setting can be overwritten by \""
					+ "Admin Role Specific Settings" + "\".</p>")
	@GroupProperty(groupIdentifier = DETAIL_SETTINGS)
	private List<String> availableUserRoles;

	@BooleanProperty(optional = true,
			defaultValue = "false",
			description = "If this property is enabled, a section with the user valid status, valid-from and valid-to dates (if information is available) is displayed. On the user edit page, the valid-from and valid-to dates can be edited.")
	@GroupProperty(groupIdentifier = DETAIL_SETTINGS)
	private boolean showUserValidSection;

	// SHOW is only annotation metadata. An instance built through the constructor or builder
	// without this value holds null, and getUserLockedSection returns that null as is.
	@EnumProperty(optional = true,
			defaultValue = "SHOW",
			description = """
					<p>Defines the visibility of the user-locked section on the user details page:<ul>\
					 <li>SHOW: show all attributes (the default)</li>\
					 <li>RESTRICTED: show some attributes suitable for users in Active Directory (no lock reason or date; unlock button but no lock button)</li>\
					 <li>HIDE: do not show the user locked section</li></ul></p>""")
	@GroupProperty(groupIdentifier = DETAIL_SETTINGS)
	private UserLockedVisibility userLockedSection;

	// Optional context data key. getLanguageContextKey wraps it in Optional, so an unset value
	// reaches callers as empty.
	@StringProperty(optional = true,
			description = "Defines the name of the context data property with the users correspondence language. It is used when rendering letters. This property is optional (if it is not set, no language information is available for the renderer plugins.)",
			suggestedValues = {"language"})
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private String languageContextKey;

	// minValue 1 and default 50 are enforced by the property annotation, not by this class. A
	// builder call that omits this value leaves the int at 0, because Java primitives default to
	// zero and the builder ignores annotation defaults.
	@IntegerProperty(optional = true,
			defaultValue = 50,
			minValue = 1,
			description = "The maximum number of users to list per page.",
			displayName = "Max Users To List",
			exampleValues = {25, 50, 100})
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private int maxUsersToList;
	public static final String MAX_USERS_TO_LIST_PROPERTY = "maxUsersToList";
	public static final String MAX_USERS_TO_LIST_DISPLAY_NAME = "Max Users To List";

	// Read in checkThatConfiguredDefaultSortColumnExistsIfConfigured through its "contextDataName"
	// property. A default sort column equal to that name passes validation even if it is not a
	// list column.
	@PluginProperty(optional = true,
			description = "Defines the context-data field that the user search uses instead of the actual 'username'. It has the following effects:"
					+ "<ul>" + "<li>The user search never searches in the default 'username' field, but in the configured field instead.</li>"
					+ "<li>This applies also if the 'Only search username' checkbox is selected.</li>"
					+ "<li>The 'username' column in the search result list displays the value of this field.</li>"
					+ "<li>The title of the user detail pages uses the value of this field.</li>" + "</ul>"
					+ "Only fields that are set on all users (e.g. login alias) should be used. Users without a value in this field might not appear in search results or will be listed with empty usernames.",
			displayName = "Username Search Field")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private StringContextDataItemNameConfig usernameSearchField;
	// Key and display name for usernameSearchField. The display name also appears in the
	// searchInUsernameAsDefault description and in the sort-column error text.
	private static final String USERNAME_SEARCH_FIELD_PROPERTY = "usernameSearchField";
	private static final String USERNAME_SEARCH_FIELD_DISPLAY_NAME = "Username Search Field";

	// Free text, but checkThatConfiguredDefaultSortColumnExistsIfConfigured limits it to a blank
	// value, a suggested value, a sortable list column or the username search field name.
	@StringProperty(optional = true,
			description = "Defines the column in the user list to sort by default. Use the property name (e.g. \"givenname\") to refer to a context data column. If left empty, the default sort is unspecified.",
			displayName = "Default Sort Column",
			suggestedValues = {"username", "locked", "lat_succ_login"})
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private String defaultSortColumn;
	// Java annotation attributes cannot reference an array constant, so this repeats the
	// suggestedValues of defaultSortColumn by hand. The sort-column validator accepts these values
	// without further checks, so both lists must be kept identical.
	private static final String[] DEFAULT_SORT_COLUMN_SUGGESTED_VALUES = {"username", "locked", "lat_succ_login"};
	private static final String DEFAULT_SORT_COLUMN_PROPERTY = "defaultSortColumn";
	private static final String DEFAULT_SORT_COLUMN_DISPLAY_NAME = "Default Sort Column";

	// The description concatenates DEFAULT_SORT_COLUMN_DISPLAY_NAME, which is legal in an
	// annotation because it is a compile-time constant, even though it is declared earlier in the
	// class.
	@BooleanProperty(optional = true,
			defaultValue = "true",
			description = "If enabled (and a \"" + DEFAULT_SORT_COLUMN_DISPLAY_NAME
					+ "\" is set), the default user sort is ascending, otherwise descending.")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private boolean sortAscendingByDefault;

	// Each entry's "propertyName" feeds two validators: the sort-column check, which also reads
	// "sortable", and checkSearchItemsInListColumns. getColumnsInUserList returns this stored list
	// itself.
	@PluginListProperty(optional = true,
			description = "The property names and labels of context data to be displayed on the user list page. For example, this could be the"
					+ " first-, lastname, and the assigned authentication method of the user."
					+ "<p>The data for the columns is taken from the context data container of the displayed users. "
					+ "<b>The configuration of the used user persister must include the context data properties referenced here.</b></p>"
					+ "<p>The colums are displayed in addition to the following columns:" + "<ul> <li>username</li> "
					+ "<li>locked state</li> " + "<li>latest login date</li></ul>" + "</p>")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private List<UserProfileItemConfig> columnsInUserList;
	private static final String COLUMNS_IN_USER_LIST_PROPERTY = "columnsInUserList";
	private static final String COLUMNS_IN_USER_LIST_DISPLAY_NAME = "Columns In User List";

	// Package-visible copy of the columnsInUserList description text. Changing one does not change
	// the other.
	static final String COLUMNS_IN_USER_LIST_DESCRIPTION = "The property names and labels of context data to be displayed on the user list page. For example, this could be the"
			+ " first-, lastname, and the assigned authentication method of the user."
			+ "<p>The data for the columns is taken from the context data container of the displayed users. "
			+ "<b>The configuration of the used user persister must include the context data properties referenced here.</b></p>"
			+ "<p>The colums are displayed in addition to the following columns:" + "<ul> <li>username</li> "
			+ "<li>locked state</li> " + "<li>latest login date</li></ul>" + "</p>";

	// Every entry's "propertyName" must appear among the columnsInUserList property names, or
	// checkSearchItemsInListColumns rejects the configuration.
	@PluginListProperty(optional = true,
			displayName = "User Profile Items For Search",
			description = """
					The items referring to "Columns In User List" that can be included in the search on the user list page. \
					If no properties are configured, the search will not filter on context data items. \
					If the referred item is not configured in the "Columns In User List", it will be ignored.  \
					The configured properties are searchable in through the search functionality.\
					<p><b>Note:</b> Currently only string and list items are supported by the search. All other items will be ignored.</p>""")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private List<UserProfileItemSearchConfig> userSearchProfileItems;
	private static final String SEARCH_PROFILE_ITEMS_PROPERTY = "userSearchProfileItems";
	private static final String SEARCH_PROFILE_ITEMS_DISPLAY_NAME = "User Profile Items For Search";

	// Only the display name constant exists for this property, and it is public so that other code
	// can refer to it by the same label.
	@PluginListProperty(optional = true,
			description = "The property names and labels of context data to be displayed on the user detail page."
					+ "<p>The data is taken from the context data container of the selected user. "
					+ "<b>The configuration of the used user persister must include the context data properties referenced here.</b> "
					+ "</p><br />"
					+ "<b>Note: </b> The username is always displayed and can therefore not be configured here. "
					+ "Whether it is editable can be configured in the \"Access Control\" configuration in the \"Admin Tool\" root node.")
	@GroupProperty(groupIdentifier = DETAIL_SETTINGS)
	private List<UserProfileItemConfig> rowsOnUserDetailPage;
	public static final String ROWS_ON_USER_DETAIL_PAGE_DISPLAY_NAME = "Rows On User Detail Page";

	// Mandatory. Its plugin class determines whether editable may be true: user persisters and
	// user stores are queried for their capabilities, and any other class counts as not supporting
	// insertion and deletion. The global value is also handed to the role-specific selector.
	@PluginProperty(
			optional = false,
			description = "Defines how to load and store users in the Adminapp.\n"
					+ "<p>This setting can be overwritten by \"" + "Admin Role Specific Settings" + "\".</p>",
			displayName = "User Data Source"
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private UserRepositoryConfiguration userDataSource;
	private static final String USER_DATA_SOURCE_PROPERTY = "userDataSource";
	static final String USER_DATA_SOURCE_DISPLAY_NAME = "User Data Source";

	// An ordered list. The description says the first match wins, as chosen by
	// roleSpecificSettingsSelection. checkThatARoleBelongsOnlyToOneUserPersister forbids any role
	// appearing twice across all entries' "requiredRoles".
	@PluginListProperty(optional = true,
			description = "This list of admin role specific settings allows to overwrite certain settings for administrators "
					+ "with a specific set of roles. More details on what behaviour can be overwritten can be found within the plugin itself. "
					+ "The first " + "Admin Role Specific Setting" + " that matches the administrator's roles based on the \""
					+ ROLE_SPECIFIC_SELECTION_STRATEGY_DISPLAY_NAME + "\" is used.")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<AdminRoleSpecificSetting> adminRoleSpecificSettings;
	private static final String ADMIN_ROLE_SPECIFIC_SETTINGS_PROPERTY = "adminRoleSpecificSettings";

	// AnyRequiredRoleMatcher is the declared default strategy. The field itself is passed
	// unchanged to RoleSpecificConfigSelector in initializeRoleSpecificConfigSelector, so a
	// programmatically built instance without a strategy passes null there.
	@PluginProperty(optional = true,
			description = "The strategy to select the role specific settings for an administrator. "
					+ "The first " + "Admin Role Specific Settings" + " that match the administrator's roles are used. "
					+ "If there is no matching entry, no role-specific settings are used.",
			displayName = ROLE_SPECIFIC_SELECTION_STRATEGY_DISPLAY_NAME,
			defaultValue = AnyRequiredRoleMatcher.class)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private RolebasedConfigSelectionStrategy roleSpecificSettingsSelection;
	static final String ROLE_SPECIFIC_SELECTION_STRATEGY_DISPLAY_NAME = "Role Specific Settings Selection";

	// Optional and restricted by the OAuthAccountLinking license module.
	// getAccountLinkManagementConfig returns empty when it is unset.
	@PluginProperty(optional = true,
			description = "Configures the account link management. "
					+ "If account linking is configured and a user has account links, the account links tab, "
					+ "including the users account links, is displayed on the user detail page.")
	@PluginPropertyLicenseRestriction(moduleAffiliation = "OAuthAccountLinking")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private AccountLinkManagementConfig accountLinkManagementConfig;

	// Mandatory in the plugin configuration, but getLockingSettings returns the raw field, which
	// is null when an instance is built without it.
	@PluginProperty(optional = false,
			description = "Configures the behavior of user locking.")
	@GroupProperty(groupIdentifier = DETAIL_SETTINGS)
	private LockingSettings lockingSettings;

	// Restricted by the TokenSelfService license module. enableMultipleNextAuthMethods below
	// depends on it, per its description.
	@BooleanProperty(optional = true,
			defaultValue = "false",
			description = "If enabled, the credential migration section is displayed on the user details page. "
					+ "This section contains a choice of authentication methods to be assigned to the user after migration.")
	@PluginPropertyLicenseRestriction(moduleAffiliation = "TokenSelfService")
	@GroupProperty(groupIdentifier = USER_TOKENS_SETTINGS)
	private boolean showMigrationSection;

	// Stored independently of showMigrationSection. Nothing in this class ties the two together.
	@BooleanProperty(optional = true,
			defaultValue = "false",
			description = "If enabled, multiple methods can be selected to which the user can migrate. "
					+ "On the migration hint page the users will be given a choice to which methods they would like to migrate. "
					+ "This is only functional if \"Show Migration Section\" above is also activated. "
					+ "Also remember to enable support for multiple next authentication methods on the migration hint page settings for the login app.")
	@PluginPropertyLicenseRestriction(moduleAffiliation = "TokenSelfService")
	@GroupProperty(groupIdentifier = USER_TOKENS_SETTINGS)
	private boolean enableMultipleNextAuthMethods;

	// Each extension's "id" must be unique across this list. checkUserManagementIdUnique reports a
	// duplicate on the extension's own id property.
	@PluginListProperty(optional = true,
			description = "<p>User Management Extensions are added as a tab in the User Management of the Adminapp.</p>\n"
					+ "<p>For someone to see the User Management Extension, they need to have the corresponding access rights.\n"
					+ "This has to be set in the Adminapp Access Control.</p>\n"
					+ "<p>Please consult the official Airlock IAM documentation for more information</p>")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<UserManagementExtensionConfig> userManagementExtensions;
	private static final String USER_MANAGEMENT_EXTENSIONS_PROPERTY = "userManagementExtensions";

	// Duplicates are rejected by checkAdditionalAuthMethodPropertiesUniqueness. Example:
	// ["radiusAuthMethod", "radiusAuthMethod"] fails on the second element.
	@StringListProperty(optional = true,
			exampleElements = {"mobileAppAuthMethod", "offlineToolAuthMethod", "radiusAuthMethod"},
			description = "This setting is used if more than one active authentication method must be managed in the Adminapp. "
					+ "It defines a list of user context properties. The properties are used to store the additional active authentication methods "
					+ "(and to select the corresponding translation for the label on the user details page). "
					+ "<br/>Make sure that the corresponding context properties are supported (i.e. configured in) by the configured user persister.")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<String> additionalAuthMethodProperties;
	private static final String ADDITIONAL_AUTH_METHOD_PROPERTIES_PROPERTY = "additionalAuthMethodProperties";

	// Plain flag with no cross-property validation in this class.
	@BooleanProperty(
			optional = true,
			defaultValue = "false",
			description = "<p>If enabled, some user properties may be changed for users simultaneously (bulk change). "
					+ "In this release, the following properties can be set as bulk change:"
					+ "<ul> <li>Next authentication method (token migration) and migration date.</li></ul></p>"
					+ "Whether a property is available for bulk changes or not depends on the corresponding settings of the user details page "
					+ "(e.g. if the credential migration section is enabled on the user details page, it is also visible on the bulk changes page)."
					+ "<p>"
					+ "</p>"
					+ "<p>The bulk change page is accessible from the user list page.</p>"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean allowBulkChanges;

	// notCombinableWith names usernamePrefill and vice versa, so at most one of the two may be
	// configured.
	@PluginProperty(displayName = USER_IDENTITY_GENERATOR_DISPLAY_NAME,
			optional = true,
			description = "<p>If configured, this plugin is used to generate the ID (username) of new users. "
					+ "The \"Create new user\" dialogue in the Adminapp will not contain a username input field. "
					+ "REST requests to create a new user (<tt>POST /&lt;adminapp-uri&gt;/rest/users</tt>) will use this generator to "
					+ "create a user ID (instead of the default UUID generator)"
					+ "</p>",
			notCombinableWith = USERNAME_PREFILL_PROPERTY_NAME)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private UserIdentityGenerator userIdentityGenerator;
	// The property name is referenced by usernamePrefill's notCombinableWith. The display name is
	// used for this property's own label.
	private static final String USER_IDENTITY_GENERATOR_DISPLAY_NAME = "User Identity Generator";
	private static final String USER_IDENTITY_GENERATOR_PROPERTY_NAME = "userIdentityGenerator";

	// The counterpart to userIdentityGenerator: each names the other in notCombinableWith.
	@PluginProperty(optional = true,
			description = "If configured, the username field on the user create and username change dialog is prefilled with the provided value. "
					+ "This feature can be used to suggest administrators on possible usernames or to prefill a common username prefix.",
			notCombinableWith = USER_IDENTITY_GENERATOR_PROPERTY_NAME)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private UserProfileValueProviderConfig usernamePrefill;
	// Key referenced by userIdentityGenerator's notCombinableWith attribute.
	private static final String USERNAME_PREFILL_PROPERTY_NAME = "usernamePrefill";

	// Optional. getUsernameValidator returns empty when it is not configured.
	@PluginProperty(optional = true,
			description = "If configured, validates the username of new users before they are created. "
					+ "If the username is invalid, creation of this user fails with a corresponding validation error."
					+ "<p>Be aware that independent of this validator, IAM enforces two default username validations on provided usernames:"
					+ "<ul><li>Uniqueness Validation - the provided username must not already exist on the database</li>"
					+ "<li>Minimum Length Validation - the provided username must be at least 2 characters long</li></ul>"
					+ "<p>Note that these validators (configured and default) are only applied for provided usernames and do not validate "
					+ "generated ones, i.e. when configuring a User Identity Generator.</p>"
			)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private UsernameValidatorConfig usernameValidator;

	// Order matters: getGroupConfigurationForUser returns the first entry whose useForUser accepts
	// the user.
	@PluginListProperty(
			optional = true,
			description = "<p>Some settings may be defined depending on a user's group membership (e.g. if the user is readable or not).</p>"
					+ "<p>This list defines group-specific settings:"
					+ "<ul>"
					+ " <li>If the group's condition is met by the user, the corresponding settings are used for this user.</li>"
					+ " <li>It is processed in order of definition, i.e. the first matched group condition determines the settings used.</li>"
					+ " <li>If no group condition is met, the global user settings are used (= the ones just above).</ul></p>"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<UserGroupConfiguration> groupSettings;

	// These three booleans only supply initial search-mode values for the search page. None of
	// them is checked by the validator.
	@BooleanProperty(
			optional = true,
			displayName = "Case-Sensitive Search As Default",
			defaultValue = "true",
			description = "Sets the default strategy for searching users. If enabled, searching is case-sensitive. "
					+ "Otherwise, searching is case-insensitive. "
					+ "The search strategy can always be altered by the corresponding checkbox on the user search page.")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private boolean caseSensitiveSearchAsDefault;

	@BooleanProperty(
			optional = true,
			defaultValue = "false",
			description = "Sets the default strategy for searching users. If enabled, the search term must exactly match the username "
					+ "or an attribute to be found (equals-matching). Otherwise, the search term must be contained within the data (contains-matching). "
					+ "The search strategy can always be altered by the corresponding checkbox on the user search page.")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private boolean onlySearchWordsAsDefault;

	@BooleanProperty(
			optional = true,
			defaultValue = "true",
			description = "Sets the default strategy for searching users by their username. If enabled, the default search matches the term "
					+ "against the username (or the field configured as \"" + USERNAME_SEARCH_FIELD_DISPLAY_NAME + "\", respectively). "
					+ "Otherwise, search is only performed on the configured \"" + SEARCH_PROFILE_ITEMS_DISPLAY_NAME + "\". "
					+ "The search strategy can always be altered by the corresponding checkbox on the user search page.")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private boolean searchInUsernameAsDefault;

	// Stored as a raw list. getAdvancedSearchFilters casts each element to the type the caller
	// asks for.
	@PluginListProperty(optional = true,
			description = "Advanced search filters allow for extended search options. "
					+ "Please note that some filters can only be applied if a User Store with the required capability is configured.")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private List<UserSearchFilter> advancedSearchFilters;

	// Plain flag with no validation here.
	@BooleanProperty(
			optional = true,
			defaultValue = "true",
			description = "When enabled, the last user search is automatically performed again when navigating back to the user search page. "
					+ "When disabled, the last search term is still retained but the search must be triggered manually by the administrator. "
					+ "Disabling can be helpful in cases where searches can take a lot of time."
	)
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private boolean automaticallyPerformLastSearch;

	// Optional. getExport returns empty when the download is not configured.
	@PluginProperty(
			optional = true,
			description = "Configures the download of user data. If the download is not configured, it is not available in the Adminapp.")
	@GroupProperty(groupIdentifier = SEARCH_SETTINGS)
	private UsersExportConfig export;
	
	// When true, checkRememberMeConfigMandatory requires rememberMeSettings to be present. This
	// constant is the property-name key read there.
	@BooleanProperty(
		optional = true,
		description = "<p>If configured, the administrator will be able to delete all persisted Remember-Me tokens for a user on the user overview page.</p>",
		defaultValue = "false",
		displayName = "Remember-Me Management Enabled")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean rememberMeManagementEnabled;
	private static final String REMEMBER_ME_MANAGEMENT_ENABLED_PROPERTY = "rememberMeManagementEnabled";

	// Required only when rememberMeManagementEnabled is true. When present, the remember-me check
	// passes regardless of that flag.
	@PluginProperty(
			optional = true,
			description = "<p>If configured, the administrator will be able to delete all persisted Remember-Me tokens for a user on the user overview page.</p>"
						+ "<p>If there are still users with legacy Remember-Me tokens from the JSP Loginapp in earlier IAM versions, also configure the JSP Loginapp Remember-Me Settings.</p>",
			displayName = REMEMBER_ME_SETTINGS_DISPLAY_NAME)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private RememberMeConfig rememberMeSettings;
	// REMEMBER_ME_SETTINGS_PROPERTY is also the property the remember-me validation error is
	// attached to.
	private static final String REMEMBER_ME_SETTINGS_DISPLAY_NAME = "Remember-Me Settings";
	private static final String REMEMBER_ME_SETTINGS_PROPERTY = "rememberMeSettings";

	// Not part of the remember-me validation. Only rememberMeSettings is checked against the
	// enable flag.
	@PluginProperty(
		optional = true,
		description = "These settings are only needed if there are still users with legacy Remember-Me tokens from the JSP Loginapp in earlier IAM versions. "
				+ "It allows an administrator to also see and delete the legacy Remember-Me tokens. "
				+ "Once all those tokens have been replaced or have expired, this setting can be removed.",
		displayName = JSP_LOGINAPP_REMEMBER_ME_SETTINGS_DISPLAY_NAME)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private JspRememberMeConfig jspLoginappRememberMeSettings;
	private static final String JSP_LOGINAPP_REMEMBER_ME_SETTINGS_DISPLAY_NAME = "JSP Loginapp Remember-Me Settings";

	// Like authenticationTokens: optional, but when set it must hold at least one server.
	// getOauth2AuthorizationServers returns the stored list.
	@PluginListProperty(
		optional = true,
		displayName = "OAuth 2.0 Authorization Servers",
		description = "List of authorization servers where the users have OAuth 2.0 Tokens. "
				+ "This can for example be used to delete tokens on password changes by administrators.",
		minElements = 1)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private List<UsersOAuth2AuthorizationServerConfig> oauth2AuthorizationServers;

	// Plain flag read through isAdminCannotDeleteUserWithSameName.
	@BooleanProperty(
		optional = true,
		description = "If enabled, administrators cannot delete users who have the same username as themselves. "
				+ "This applies regardless of where the admin or user\n"
				+ " are stored and prevents accidental self-deletion.\n"
				+ "<p>This can be useful if admin users are stored in the regular user repository.</p>\n",
		defaultValue = "false")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean adminCannotDeleteUserWithSameName;

	// object that chooses the configuration for the current admin depending on the roles of the admin and the role-based config
	private RoleSpecificConfigSelector roleSpecificConfigSelector;

	// Lombok generates a builder from this constructor, and @Singular adds per-element methods for
	// authenticationTokens. Annotation defaults are not applied, so omitted booleans are false,
	// ints 0 and objects null. roleSpecificConfigSelector is not a parameter and stays null until
	// initializeRoleSpecificConfigSelector runs.
	@Builder
	public UsersConfiguration(@Singular List<TokenController> authenticationTokens, boolean editable,
			List<String> availableUserRoles, boolean showUserValidSection, UserLockedVisibility userLockedSection,
			String languageContextKey, int maxUsersToList, StringContextDataItemNameConfig usernameSearchField,
			String defaultSortColumn, boolean sortAscendingByDefault, List<UserProfileItemConfig> columnsInUserList,
			List<UserProfileItemSearchConfig> userSearchProfileItems, List<UserProfileItemConfig> rowsOnUserDetailPage,
			UserRepositoryConfiguration userDataSource, List<AdminRoleSpecificSetting> adminRoleSpecificSettings,
			RolebasedConfigSelectionStrategy roleSpecificSettingsSelection,
			AccountLinkManagementConfig accountLinkManagementConfig, LockingSettings lockingSettings,
			boolean showMigrationSection, boolean enableMultipleNextAuthMethods,
			List<UserManagementExtensionConfig> userManagementExtensions, List<String> additionalAuthMethodProperties,
			boolean allowBulkChanges, UserIdentityGenerator userIdentityGenerator,
			UserProfileValueProviderConfig usernamePrefill, UsernameValidatorConfig usernameValidator,
			List<UserGroupConfiguration> groupSettings, boolean caseSensitiveSearchAsDefault,
			boolean onlySearchWordsAsDefault, boolean searchInUsernameAsDefault,
			List<UserSearchFilter> advancedSearchFilters, boolean automaticallyPerformLastSearch,
			UsersExportConfig export, boolean rememberMeManagementEnabled, RememberMeConfig rememberMeSettings,
			JspRememberMeConfig jspLoginappRememberMeSettings,
			List<UsersOAuth2AuthorizationServerConfig> oauth2AuthorizationServers,
			boolean adminCannotDeleteUserWithSameName) {
		// Plain field assignment: the lists are stored as passed and not copied here.
		this.authenticationTokens = authenticationTokens;
		this.editable = editable;
		this.availableUserRoles = availableUserRoles;
		this.showUserValidSection = showUserValidSection;
		this.userLockedSection = userLockedSection;
		this.languageContextKey = languageContextKey;
		this.maxUsersToList = maxUsersToList;
		this.usernameSearchField = usernameSearchField;
		this.defaultSortColumn = defaultSortColumn;
		this.sortAscendingByDefault = sortAscendingByDefault;
		this.columnsInUserList = columnsInUserList;
		this.userSearchProfileItems = userSearchProfileItems;
		this.rowsOnUserDetailPage = rowsOnUserDetailPage;
		this.userDataSource = userDataSource;
		this.adminRoleSpecificSettings = adminRoleSpecificSettings;
		this.roleSpecificSettingsSelection = roleSpecificSettingsSelection;
		this.accountLinkManagementConfig = accountLinkManagementConfig;
		this.lockingSettings = lockingSettings;
		this.showMigrationSection = showMigrationSection;
		this.enableMultipleNextAuthMethods = enableMultipleNextAuthMethods;
		this.userManagementExtensions = userManagementExtensions;
		this.additionalAuthMethodProperties = additionalAuthMethodProperties;
		this.allowBulkChanges = allowBulkChanges;
		this.userIdentityGenerator = userIdentityGenerator;
		this.usernamePrefill = usernamePrefill;
		this.usernameValidator = usernameValidator;
		this.groupSettings = groupSettings;
		this.caseSensitiveSearchAsDefault = caseSensitiveSearchAsDefault;
		this.onlySearchWordsAsDefault = onlySearchWordsAsDefault;
		this.searchInUsernameAsDefault = searchInUsernameAsDefault;
		this.advancedSearchFilters = advancedSearchFilters;
		this.automaticallyPerformLastSearch = automaticallyPerformLastSearch;
		this.export = export;
		this.rememberMeManagementEnabled = rememberMeManagementEnabled;
		this.rememberMeSettings = rememberMeSettings;
		this.jspLoginappRememberMeSettings = jspLoginappRememberMeSettings;
		this.oauth2AuthorizationServers = oauth2AuthorizationServers;
		this.adminCannotDeleteUserWithSameName = adminCannotDeleteUserWithSameName;
	}

	// Runs after the configuration is activated. It must run before getUserRepositorySettings or
	// getAvailableUserRoles, which dereference roleSpecificConfigSelector and would throw
	// NullPointerException while it is null.
	@AfterConfigActivation
	void initializeRoleSpecificConfigSelector() {
		// Combines the role-specific settings, the global data source, the global roles and the
		// selection strategy. The selector falls back to the global values when no role-specific
		// setting applies, per the property descriptions.
		this.roleSpecificConfigSelector = new RoleSpecificConfigSelector(adminRoleSpecificSettings,
				userDataSource, availableUserRoles, roleSpecificSettingsSelection);
	}

	// Each check throws on its first violation, so only one error is reported per run. The call
	// order decides which error the administrator sees when several rules are broken at once.
	@ConfigurationValidator
	public static void assureConfigConstraints(PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			Environment validationEnvironment)
			throws ConfigurationException {
		// Every check reads effective property values by name from the raw PluginConfiguration
		// rather than from fields, so none depends on this class having been instantiated.
		checkAdditionalAuthMethodPropertiesUniqueness(config, env, context);
		checkUserRepositoryCapabilities(config, env, context);
		checkThatARoleBelongsOnlyToOneUserPersister(config, env, context);
		checkThatConfiguredDefaultSortColumnExistsIfConfigured(config, env, context);
		checkUniqueGenericTokenControllerIds(config, env, context);
		checkUserManagementIdUnique(config, env, context);
		checkSearchItemsInListColumns(config, env, context);
		checkRememberMeConfigMandatory(config, env, context);
	}

	// Reads the token controller list as raw plugin configurations and hands it to
	// TokenControllerIds. A present result is reported on the authenticationTokens property with
	// that ID in the message.
	private static void checkUniqueGenericTokenControllerIds(PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		List<PluginConfiguration> tokenControllers = PluginListPropertyValueReader.effectivePluginListPropertyValue(config,
				AUTHENTICATION_TOKENS_PROPERTY, env, context);
		Optional<String> firstConflictingId = TokenControllerIds.getInstance()
				.getFirstConflictingId(tokenControllers, env, context);

		if (firstConflictingId.isPresent()) {
			throw new PropertyConstraintViolationException(
					AUTHENTICATION_TOKENS_PROPERTY,
					config,
					env,
					context,
					String.format("ID %s is used by multiple authentication token controllers.", firstConflictingId.get()));
		}
	}

	// A HashSet whose add returns false on a repeat detects duplicates in a single pass. Example:
	// ["a", "b", "a"] throws when the second "a" is reached.
	private static void checkAdditionalAuthMethodPropertiesUniqueness(PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConfigurationException {
		List<String> authMethodProperties = StringListPropertyValueReader
				.effectiveStringListConfigValue(config, ADDITIONAL_AUTH_METHOD_PROPERTIES_PROPERTY, env, context);
		Set<String> props = new HashSet<>();
		for (String prop : authMethodProperties) {
			if (!props.add(prop)) {
				throw new PropertyConstraintViolationException(
						ADDITIONAL_AUTH_METHOD_PROPERTIES_PROPERTY,
						config,
						env,
						context,
						"The context property " + LogUtil.quote(prop) + " is listed multiple times. "
								+ "Each context property must be unique in this list.");
			}
		}
	}

	// Throws only when both conditions hold: the data source lacks insertion and deletion support
	// and editable is true. Because && short-circuits, editable is read only for a limited data
	// source.
	private static void checkUserRepositoryCapabilities(PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		try {
			if (!supportsInsertionAndDeletion(
					PluginPropertyValueReader.<PluginConfiguration>effectivePluginPropertyValue(config, USER_DATA_SOURCE_PROPERTY,
							env, context), env, context)
					&& BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, UsersConfiguration.EDITABLE_PROPERTY, env,
							context)) {
				throw new PropertyConstraintViolationException(UsersConfiguration.EDITABLE_PROPERTY,
						config,
						env,
						context,
						"Users may be inserted and deleted (see property " + LogUtil.quote(EDITABLE_PROPERTY) + ") "
								+ "but the configured user repository plugin (see \"" + USER_DATA_SOURCE_DISPLAY_NAME + "\") does not allow that.");
			}
		} catch (InitializeException e) {
			// InitializeException from the capability lookup is wrapped as a
			// ConfigurationException. Its message is prefixed with "Cannot validate configuration:
			// " and the cause is kept.
			throw new ConfigurationException(config, env, context, "Cannot validate configuration: " + e.getMessage(), e);
		}
	}

	// Classifies the data source by its plugin class. Subtypes of UserPersisterConfiguration and
	// UserStoreConfiguration each answer through their own static check. Any other class is logged
	// at debug level and treated as unsupported, which makes editable = true invalid for it.
	private static boolean supportsInsertionAndDeletion(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context) throws InitializeException {
		var pluginClass = config.getPluginClass();
		if (UserPersisterConfiguration.class.isAssignableFrom(pluginClass)) {
			return UserPersisterConfiguration.isUserPersisterExtended(config, env, context);
		} else if (UserStoreConfiguration.class.isAssignableFrom(pluginClass)) {
			return UserStoreConfiguration.isInsertionAndDeletionUserStore(config, env, context);
		} else {
			LOG.debug("Unknown implementation of User Repository Configuration: " + pluginClass.getCanonicalName()
					+ " - cannot determine capabilities");
			return false;
		}
	}

	// each role needs to be assigned to a specific user data source to
	// assure that an admin is correctly assigned to the user data source of the
	// previously allowed roles in the by default ordered role specific settings
	// list
	private static void checkThatARoleBelongsOnlyToOneUserPersister(PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		// Collects the roles of all admin role-specific settings into one set, so a role may
		// appear in only one setting.
		List<PluginConfiguration> adminRoleSpecificSettings = PluginListPropertyValueReader
				.effectivePluginListPropertyValue(config, ADMIN_ROLE_SPECIFIC_SETTINGS_PROPERTY, env, context);
		Set<String> uniqueRoles = new HashSet<>();
		for (PluginConfiguration adminRoleSpecificSetting : adminRoleSpecificSettings) {
			List<String> roles = adminRoleSpecificSetting
					.getSimpleListPropertyConfigurationValue("requiredRoles", env, context);
			// A setting without "requiredRoles" yields null here and is skipped, contributing no
			// roles.
			if (roles != null) {
				for (String role : roles) {
					// Also triggers within a single setting. Example: A requires [admin, helpdesk]
					// and B requires [helpdesk]; the set already holds helpdesk from A, so B's
					// helpdesk throws.
					if (!uniqueRoles.add(role)) {
						throw new PropertyConstraintViolationException(
								ADMIN_ROLE_SPECIFIC_SETTINGS_PROPERTY,
								config,
								env,
								context,
								"Within the admin role specific settings at least one role is defined multiple times which is not allowed.");
					}
				}
			}
		}
	}

	// A blank sort column or one of the suggested values passes at once. Otherwise the value must
	// be a list column with the same propertyName that is also flagged sortable, or must equal the
	// username search field's contextDataName.
	private static void checkThatConfiguredDefaultSortColumnExistsIfConfigured(PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		String configuredDefaultSortColumn = StringPropertyValueReader.effectiveStringConfigValue(config,
				DEFAULT_SORT_COLUMN_PROPERTY, env, context);
		// StringUtils.isBlank treats null, "" and whitespace-only values alike, so "  " skips the
		// check.
		if (!StringUtils.isBlank(configuredDefaultSortColumn)
				&& !Arrays.asList(DEFAULT_SORT_COLUMN_SUGGESTED_VALUES).contains(configuredDefaultSortColumn)) {
			List<PluginConfiguration> configuredColumnsInUserList = PluginListPropertyValueReader
					.effectivePluginListPropertyValue(config, COLUMNS_IN_USER_LIST_PROPERTY, env, context);
			for (PluginConfiguration configuredColumn : configuredColumnsInUserList) {
				String columnPropertyName = StringPropertyValueReader.effectiveStringConfigValue(configuredColumn,
						"propertyName", env, context);
				boolean columnSortable = BooleanPropertyValueReader.effectiveBooleanPropertyValue(configuredColumn,
						"sortable", env, context);
				// Both conditions are needed: a column named "givenname" with sortable false does
				// not satisfy a default sort of "givenname", and the loop continues.
				if (configuredDefaultSortColumn.equals(columnPropertyName) && columnSortable) {
					return;
				}
			}
			// Reached only when no sortable list column matched. An unset username search field
			// leads straight to the exception.
			PluginConfiguration usernameSearchField = PluginPropertyValueReader.<PluginConfiguration>effectivePluginPropertyValue(config,
					USERNAME_SEARCH_FIELD_PROPERTY, env, context);
			if (usernameSearchField != null) {
				String contextDataName = StringPropertyValueReader.effectiveStringConfigValue(usernameSearchField,
						"contextDataName", env, context);
				if (configuredDefaultSortColumn.equals(contextDataName)) {
					return;
				}
			}
			// Example: "email" is not suggested, is not a sortable column, and the search field
			// uses "alias", so the check throws here on defaultSortColumn.
			throw new PropertyConstraintViolationException(
					DEFAULT_SORT_COLUMN_PROPERTY,
					config,
					env,
					context,
					"The configured sort column must either be contained in \""
							+ COLUMNS_IN_USER_LIST_DISPLAY_NAME + "\" (and flagged as sortable) or must match the \""
							+ USERNAME_SEARCH_FIELD_DISPLAY_NAME + "\".");
		}
	}

	// Duplicate IDs are reported on the extension's "id" property, not on the parent
	// configuration, so the error points at the second extension using that ID.
	private static void checkUserManagementIdUnique(PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConfigurationException {
		List<PluginConfiguration> userManagementExtensionConfigs = PluginListPropertyValueReader
				.effectivePluginListPropertyValue(config, UsersConfiguration.USER_MANAGEMENT_EXTENSIONS_PROPERTY, env, context);
		Set<String> usedIds = new HashSet<>();
		for (PluginConfiguration umeConfig : userManagementExtensionConfigs) {
			String id = StringPropertyValueReader.effectiveStringConfigValue(umeConfig,
					"id", env, context);
			// HashSet accepts a single null, so two extensions without an ID would also count as
			// duplicates here.
			if (!usedIds.add(id)) {
				throw new PropertyConstraintViolationException(
						"id",
						umeConfig,
						env,
						context,
						"The ID must be unique across all User Management Extensions.");
			}

		}
	}

	// First gathers every column propertyName into a set, then requires each search item's
	// propertyName to be in it. An empty search list always passes. An empty column list fails on
	// the first search item.
	private static void checkSearchItemsInListColumns(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConfigurationException {
		List<PluginConfiguration> columnsInUserList = PluginListPropertyValueReader
				.effectivePluginListPropertyValue(config, COLUMNS_IN_USER_LIST_PROPERTY, env, context);
		Set<String> propertyNamesOfUserList = new HashSet<>();
		for (PluginConfiguration columnConfig : columnsInUserList) {
			propertyNamesOfUserList.add(StringPropertyValueReader.effectiveStringConfigValue(columnConfig,
					"propertyName", env, context));
		}
		List<PluginConfiguration> userSearchProfileItems = PluginListPropertyValueReader
				.effectivePluginListPropertyValue(config, SEARCH_PROFILE_ITEMS_PROPERTY, env, context);
		for (PluginConfiguration userSearchProfileItem : userSearchProfileItems) {
			String userSearchPropertyName = StringPropertyValueReader.effectiveStringConfigValue(userSearchProfileItem,
					"propertyName", env, context);
			// Example: columns [givenname, surname] and search items [givenname, email] throw for
			// "email", and the error is attached to userSearchProfileItems.
			if (!propertyNamesOfUserList.contains(userSearchPropertyName)) {
				throw new PropertyConstraintViolationException(
						SEARCH_PROFILE_ITEMS_PROPERTY,
						config,
						env,
						context,
						"Search Profile Item for property " + LogUtil.quote(userSearchPropertyName) + " not found in "
								+ COLUMNS_IN_USER_LIST_DISPLAY_NAME + ".");
			}
		}
	}
	
	// Present remember-me settings always pass. When they are absent, the enable flag decides:
	// true throws on rememberMeSettings, false passes.
	private static void checkRememberMeConfigMandatory(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyConfigurationException {

		PluginConfiguration flowRememberMeSettingsPlugin = PluginPropertyValueReader.<PluginConfiguration>effectivePluginPropertyValue(config,
				REMEMBER_ME_SETTINGS_PROPERTY, env, context);
		if (flowRememberMeSettingsPlugin != null) {
			return;
		}
		boolean isFlowRememberMeManagementEnabled = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
				REMEMBER_ME_MANAGEMENT_ENABLED_PROPERTY, env, context);
		if (isFlowRememberMeManagementEnabled) {
			throw new PropertyConstraintViolationException(
					REMEMBER_ME_SETTINGS_PROPERTY,
					config,
					env,
					context,
					"Remember-Me Settings is mandatory if rememberMeManagementEnabled is enabled.");
		}

	}

	// Returns the first group setting, in configured order, whose useForUser accepts the user, or
	// empty when none does. A null user throws NullPointerException with "user required" before
	// the list is touched.
	public Optional<UserGroupConfiguration> getGroupConfigurationForUser(PersistentUser user) {
		Objects.requireNonNull(user, "user required");
		// findFirst keeps list order, so an earlier, broader group condition shadows later ones
		// for the same user.
		return groupSettings.stream().filter(group -> group.useForUser(user)).findFirst();
	}

	/**
	 * Get the user repository settings for the given the roles assigned to the admin. These may be different from the global user repository
	 * settings if the roles are mapped to role-specific settings by them by the {@link RolebasedConfigSelectionStrategy}.
	 */
	public UserRepositoryConfiguration getUserRepositorySettings(Set<Role> adminRoles) {
		// Delegates to the selector built in initializeRoleSpecificConfigSelector, so it requires
		// that hook to have run.
		return roleSpecificConfigSelector.getUserRepositorySettings(adminRoles);
	}

	/**
	 * Get the globally configured columns in the user list.
	 */
	public List<UserProfileItemConfig> getColumnsInUserList() {
		// Returns the global list itself, not a copy and not a role-specific value.
		return columnsInUserList;
	}
	
	/**
	 * Get the user store of the globally configured user data source.
	 */
	public UserStore getConfiguredUserStore() {
		// Always uses the global data source, whatever role-specific settings an admin has. Use
		// getUserRepositorySettings for the per-admin repository.
		return this.userDataSource.getUserStore();
	}

	public List<String> getAvailableUserRoles(Set<Role> adminRoles) {
		// Role-aware counterpart of getDefaultAvailableUserRoles. It also depends on the selector
		// built after activation.
		return roleSpecificConfigSelector.getAvailableUserRoles(adminRoles);
	}

	public List<String> getDefaultAvailableUserRoles() {
		// Returns the globally configured roles unchanged, possibly null when none are set.
		return availableUserRoles;
	}

	// The cast to T is unchecked and erased at run time, so a filter of a different type surfaces
	// only as ClassCastException where the caller uses the element. Each call builds a new list.
	public <T extends UserSearchFilter<?>> List<T> getAdvancedSearchFilters() {
		return advancedSearchFilters.stream()
				.map(f -> (T) f)
				.collect(Collectors.toList());
	}
	
	public Optional<JspRememberMeConfig> getJspLoginappRememberMeSettings() {
		// Optional properties are wrapped with Optional.ofNullable, so an unset value comes back
		// as empty rather than null.
		return Optional.ofNullable(jspLoginappRememberMeSettings);
	}

	public boolean isRememberMeManagementEnabled() {
		return rememberMeManagementEnabled;
	}

	public Optional<RememberMeConfig> getFlowRememberMeSettings() {
		// Present whenever checkRememberMeConfigMandatory passed with rememberMeManagementEnabled
		// set to true.
		return Optional.ofNullable(rememberMeSettings);
	}
	
	public Optional<UsernameValidatorConfig> getUsernameValidator() {
		return Optional.ofNullable(usernameValidator);
	}

	public List<TokenController> getAuthenticationTokens() {
		// Returns the field directly. A list built through the @Singular builder method is the
		// list Lombok produced, not a copy made here.
		return authenticationTokens;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isShowUserValidSection() {
		return showUserValidSection;
	}

	public UserLockedVisibility getUserLockedSection() {
		return userLockedSection;
	}

	public Optional<String> getLanguageContextKey() {
		// Empty when no language key is configured.
		return Optional.ofNullable(languageContextKey);
	}

	public int getMaxUsersToList() {
		// Returns the stored int. It is 0 for an instance built without this value, despite the
		// declared default of 50.
		return maxUsersToList;
	}

	public Optional<StringContextDataItemNameConfig> getUsernameSearchField() {
		return Optional.ofNullable(usernameSearchField);
	}

	public Optional<String> getDefaultSortColumn() {
		return Optional.ofNullable(defaultSortColumn);
	}

	public boolean isSortAscendingByDefault() {
		return sortAscendingByDefault;
	}

	public List<UserProfileItemSearchConfig> getUserSearchProfileItems() {
		return userSearchProfileItems;
	}

	public List<UserProfileItemConfig> getRowsOnUserDetailPage() {
		return rowsOnUserDetailPage;
	}

	public UserRepositoryConfiguration getUserDataSource() {
		// Global data source. It can differ from what getUserRepositorySettings returns for an
		// admin with role-specific settings.
		return userDataSource;
	}

	public Optional<AccountLinkManagementConfig> getAccountLinkManagementConfig() {
		return Optional.ofNullable(accountLinkManagementConfig);
	}

	public LockingSettings getLockingSettings() {
		// Not wrapped in Optional, because the property is mandatory in the plugin configuration.
		return lockingSettings;
	}

	public boolean isShowMigrationSection() {
		return showMigrationSection;
	}

	public boolean isEnableMultipleNextAuthMethods() {
		return enableMultipleNextAuthMethods;
	}

	public List<UserManagementExtensionConfig> getUserManagementExtensions() {
		// Extension IDs in this list are unique once validation has passed.
		return userManagementExtensions;
	}

	public List<String> getAdditionalAuthMethodProperties() {
		return additionalAuthMethodProperties;
	}

	public boolean isAllowBulkChanges() {
		return allowBulkChanges;
	}

	public Optional<UserIdentityGenerator> getUserIdentityGenerator() {
		// Mutually exclusive with getUsernamePrefill through notCombinableWith, so at most one of
		// the two is present.
		return Optional.ofNullable(userIdentityGenerator);
	}

	public Optional<UserProfileValueProviderConfig> getUsernamePrefill() {
		return Optional.ofNullable(usernamePrefill);
	}

	public boolean isCaseSensitiveSearchAsDefault() {
		return caseSensitiveSearchAsDefault;
	}

	public boolean isOnlySearchWordsAsDefault() {
		return onlySearchWordsAsDefault;
	}

	public boolean isSearchInUsernameAsDefault() {
		return searchInUsernameAsDefault;
	}

	public boolean isAutomaticallyPerformLastSearch() {
		return automaticallyPerformLastSearch;
	}

	public boolean isAdminCannotDeleteUserWithSameName() {
		return adminCannotDeleteUserWithSameName;
	}

	public Optional<UsersExportConfig> getExport() {
		return Optional.ofNullable(export);
	}

	public List<UsersOAuth2AuthorizationServerConfig> getOauth2AuthorizationServers() {
		// Returns the stored list, which is null when the property is unset.
		return oauth2AuthorizationServers;
	}
}
