/*
 * Holds the admin app's role-based access rules as plugin properties and turns them into one
 * combined access controller. Most String properties are named after an admin action, and each
 * holds a comma-separated list of roles. The controller is built after config activation and again
 * whenever recovery mode is switched. initializeAccessController joins two parts. One is a REST
 * resource controller: fixed open rules, the rules produced by ActionsToRest and, outside recovery
 * mode, the rules of an optionally configured REST controller. The other is an action controller,
 * filled reflectively from the fields whose names are allowed actions and from the fine-grained
 * rule lists. getAccessController returns the last combination built.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.admin.application.service.access.ActionBasedAccessController;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;
import com.taldezo.iam.common.application.configuration.authorization.ResourceAccessController;
import com.taldezo.iam.common.application.configuration.authorization.ResourceAccessController.ResourceAccessControllerBuilder;
import com.taldezo.iam.common.application.configuration.authorization.ResourceAccessControllerAccessRule;
import com.taldezo.iam.common.application.configuration.authorization.ResourceAccessControllerAccessRule.ResourceAccessControllerAccessRuleBuilder;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.core.misc.authorization.CombiningAccessController;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@Plugin(displayName = RoleBasedAccessControllerConfig.ROLE_BASED_ACCESS_CONTROL_DISPLAY_NAME,
      typeShortName = "RoleBasedAccessControl",
      description = """
		Defines access control for the Adminapp REST API. \
		REST calls are permitted whenever the corresponding rule defined in this plugin <em>or</em> \
		a rule defined within the REST Access Controller is fulfilled.""")
@Groups(groupSequence = {RoleBasedAccessControllerConfig.REST_ACCESS_CONTROL_SETTINGS, RoleBasedAccessControllerConfig.USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS, RoleBasedAccessControllerConfig.PASSWORD_MANAGEMENT_ACCESS_CONTROL_SETTINGS,
      RoleBasedAccessControllerConfig.TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS, RoleBasedAccessControllerConfig.MAINTENANCE_MESSAGE_MANAGEMENT_ACCESS_CONTROL_SETTINGS,
      RoleBasedAccessControllerConfig.ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS, RoleBasedAccessControllerConfig.CONFIGURATION_MANAGEMENT_ACCESS_CONTROL_SETTINGS, RoleBasedAccessControllerConfig.TECHNICAL_CLIENTS_SETTINGS, RoleBasedAccessControllerConfig.MISC_ACCESS_CONTROL_SETTINGS},
      openGroups = {RoleBasedAccessControllerConfig.REST_ACCESS_CONTROL_SETTINGS})
@NoArgsConstructor
public class RoleBasedAccessControllerConfig implements AdminappAccessControllerConfig {

   // The @Plugin displayName refers to this constant. It is a compile-time constant, as annotation
   // attributes require.
   public static final String ROLE_BASED_ACCESS_CONTROL_DISPLAY_NAME = "Role-based Access Control";
   // This marker is spliced into HELP_TEXT, into every list of suggestedValues and into the roles
   // of the fixed REST rules in createRestAccessController. Changing its text changes all of these
   // at once. Role strings already saved with the old text would then no longer match it.
   public static final String NO_RESTRICTION = "NO RESTRICTION";

   // This label is also the identifier of the only group listed in openGroups, and
   // restServiceAccessController is the property placed in it.
   protected static final String REST_ACCESS_CONTROL_SETTINGS = "REST API";

   // The User Management group holds the user-related actions and also the two fine-grained lists
   // for context data and extensions.
   public static final String USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS = "User Management";
   protected static final String PASSWORD_MANAGEMENT_ACCESS_CONTROL_SETTINGS = "Password Management";
   protected static final String TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS = "Authentication Token Management";
   protected static final String TECHNICAL_CLIENTS_SETTINGS = "Technical Clients Management";
   protected static final String MAINTENANCE_MESSAGE_MANAGEMENT_ACCESS_CONTROL_SETTINGS = "Maintenance Message Management";
   protected static final String ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS = "Administrator Management";
   protected static final String CONFIGURATION_MANAGEMENT_ACCESS_CONTROL_SETTINGS = "Configuration Management";
   protected static final String MISC_ACCESS_CONTROL_SETTINGS = "Miscellaneous";

   // HELP_TEXT is built only from literals and NO_RESTRICTION, so it stays a constant expression
   // and can be appended to the descriptions inside the @StringProperty annotations. Making any
   // part of it non-constant would stop those annotations from compiling.
   private static final String HELP_TEXT = "At least one of the listed, comma-separated roles are sufficient." +
         " Without a value, access is always denied." +
         " The special value '" + NO_RESTRICTION +
         "' allows access for any authenticated admin, without role restrictions.";

   // createRestAccessController reads this only when recovery mode is off. There it serves as the
   // starting builder through toBuilder, so its own rules are kept and the role-based rules are
   // added on top. When it is null, or in recovery mode, a fresh builder is used instead.
   @PluginProperty(displayName = "REST Access Controller",
         description = "The access controller plugin checking REST resources are allowed for the logged in administrator. " +
         "The REST access controller can only allow additional access to REST resources, " +
         "but not restrict it more than defined by the role based access rules below.",
         optional = true)
   @GroupProperty(groupIdentifier = REST_ACCESS_CONTROL_SETTINGS)
   private ResourceAccessController restServiceAccessController;
   // This holds the same text as the displayName literal on the property above. The annotation
   // does not reference it, so a change to one must be copied to the other by hand.
   public static final String REST_ACCESS_CONTROLLER_DISPLAY_NAME = "REST Access Controller";


   // This is the first role property. The convention it sets applies to every String role field
   // below. The field name must equal the name of an Actions constant, because
   // createActionBasedAccessController matches fields to actions by their names alone. The value
   // is the raw comma-separated role text entered by the admin. Renaming a field silently stops
   // its roles from taking effect.
   @StringProperty(displayName = "List Users",
         optional = true,
         description = "Roles required to list and search for users. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String listUsers;
   // This matches the displayName literal of listUsers, but the annotation does not use it. Both
   // texts must be kept equal by hand.
   public static final String LIST_USERS_DISPLAY_NAME = "List Users";

   // The name viewUser is looked up reflectively as an action name, like every role field. It is
   // only registered when Actions.allowedActions for the current mode contains it.
   @StringProperty(displayName = "View User Details",
         optional = true,
         description = "Roles required to view user details. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String viewUser;

   // Log viewing has its own role list, so an admin may see user details without the logs.
   @StringProperty(displayName = "View User Logs",
         optional = true,
         description = "Roles required to view user related logs in the user details. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String viewUserLogs;

   // This coarse setting applies to context data as a whole. Its name also gates
   // detailedViewContextData: the fine-grained view rules are only injected when viewContextData
   // is an allowed action in the current mode.
   @StringProperty(displayName = "View User Context Data",
         optional = true,
         description = "Roles required to view user context data. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String viewContextData;

   // Each rule pairs a context data field with a role list. The list is not a String, so the
   // reflective pass skips it. Instead, every rule becomes its own action, built by
   // ContextDataAccessRule.toAction from viewContextData and the field. A null list contributes no
   // actions.
   @PluginListProperty(optional = true,
         displayName = "View User Context Data (fine-grained)",
         description = "Fine-grained access rules for context data fields view. Has precedence over 'View User Context Data'.")
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private List<ContextDataAccessRule> detailedViewContextData;

   // This is a coarse role list for showing extensions. Its action name also gates the
   // per-extension rules in detailedDisplayUserManagementExtensions. If this action is not allowed
   // in the current mode, none of those rules are registered.
   @StringProperty(displayName = "Display User Management Extensions",
         optional = true,
         description = "Administrators with these roles that can see User Management Extensions. </br>" +
               "<b>The JavaScript file that contains the User Management Extensions always has the same accessibility as the rest of the Adminapp UI " +
               "and can be accessed by unauthenticated users/administrators.</b></br>" +
               HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String displayUserManagementExtensions;

   // Each entry carries an id and a role list. UserManagementExtensionAccessRuleConfig.toAction
   // turns the id into an action name, so two entries with the same id produce the same action
   // name. What happens then depends on ActionBasedAccessController.addAction.
   @PluginListProperty(optional = true,
         displayName = "Display User Management Extensions (fine-grained)",
         description = "Fine-grained display rules for User Management Extensions. " +
               "Has precedence over 'Display User Management Extensions'.</br>" +
               "<b>This setting does not influence the delivered JavaScript for the User Management Extension. " +
               "It will always contain the code for all User Management Extensions.</b>")
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private List<UserManagementExtensionAccessRuleConfig> detailedDisplayUserManagementExtensions;

   // editUser is both an action of its own and the base action for every fine-grained edit rule in
   // detailedEditContextData. If this name stops being an allowed action, those rules are dropped
   // too.
   @StringProperty(displayName = "Edit User Details",
         optional = true,
         description = "Roles required to edit user details. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String editUser;
   // The description of detailedEditContextData and that of manageOAuth2Consents use this constant
   // to point at the editUser setting. It duplicates the displayName literal on editUser, which
   // must be kept equal by hand.
   private static final String EDIT_USER_DETAILS_DISPLAY_NAME = "Edit User Details";

   // Unlike the view rules, these rules are keyed under the editUser action through
   // ContextDataAccessRule.toAction. A rule with null roles is registered with "" instead of being
   // left out.
   @PluginListProperty(optional = true,
         displayName = "Edit User Context Data",
         description = "Fine-grained access rules for context data fields editing. "
               + "'" + EDIT_USER_DETAILS_DISPLAY_NAME + "' has precedence over these access rules.")
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private List<ContextDataAccessRule> detailedEditContextData;

   // This is a separate role list for changing the user name, kept apart from the general editUser
   // setting.
   @StringProperty(displayName = "Edit Username",
         optional = true,
         description = "Roles required to edit the user name. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String editUsername;

   // This is a plain role field read reflectively through its name, deleteUser.
   @StringProperty(displayName = "Delete User",
         optional = true,
         description = "Roles required to delete a user. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String deleteUser;

   // The field is named createUser even though its label says "Add New User". The Actions name is
   // what counts for matching.
   @StringProperty(displayName = "Add New User",
         optional = true,
         description = "Roles required to add users. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String createUser;

   // Locking and unlocking have separate role lists, so an admin can be allowed to do only one of
   // the two.
   @StringProperty(displayName = "Lock User",
         optional = true,
         description = "Roles required to lock a user. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String lockUser;

   @StringProperty(displayName = "Unlock User",
         optional = true,
         description = "Roles required to unlock a user. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String unlockUser;

   // The description builds its reference to the edit setting from EDIT_USER_DETAILS_DISPLAY_NAME,
   // so it follows a change to that constant automatically.
   @StringProperty(displayName = "Manage OAuth 2.0 User Consents",
         optional = true,
         description = "Roles required to manage OAuth 2.0 consents for a user. " +
               "If granted, takes precedence over \"" + EDIT_USER_DETAILS_DISPLAY_NAME + "\". " +
               HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = USER_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String manageOAuth2Consents;

   // This is the first field of the Password Management group. Like the other role fields, it is
   // only registered when its name is in the allowed actions for the current mode. It is read
   // reflectively under the name orderPassword.
   @StringProperty(displayName = "Order Password Letter",
         optional = true,
         description = "Roles required to order a password letter. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = PASSWORD_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String orderPassword;

   // The field name unorderPassword is the action name, even though the label speaks of cancelling
   // an order.
   @StringProperty(displayName = "Cancel Password Letter Order",
         optional = true,
         description = "Roles required to cancel an order for a password letter. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = PASSWORD_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String unorderPassword;

   // This is a plain role field for the deletePassword action.
   @StringProperty(displayName = "Delete User Password",
         optional = true,
         description = "Roles required to delete a user's password. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = PASSWORD_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String deletePassword;

   // One action, generatePassword, covers both generating and setting a password.
   @StringProperty(displayName = "Generate Or Set User Password",
         optional = true,
         description = "Roles required to generate or set a user's password. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = PASSWORD_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String generatePassword;

   // This is the last field of the Password Management group. Its roles are registered under
   // triggerPasswordReset.
   @StringProperty(displayName = "Trigger Password Reset",
         optional = true,
         description = "Roles required to trigger a password reset. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = PASSWORD_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String triggerPasswordReset;

   // This is the first field of the Authentication Token Management group. The description says
   // the same role list governs token details both on users and in the token manager.
   @StringProperty(displayName = "View Authentication Token",
         optional = true,
         description = "Roles required to view token details on users or in the token manager. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String viewToken;

   // This is a plain role field for the editToken action.
   @StringProperty(displayName = "Edit Authentication Token",
         optional = true,
         description = "Roles required to edit a token. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String editToken;

   // orderNewToken and unorderNewToken are separate actions, so ordering a token and cancelling
   // that order can go to different roles.
   @StringProperty(displayName = "Order New Authentication Token",
         optional = true,
         description = "Roles required to order a new token. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String orderNewToken;

   // The field name unorderNewToken is the action name used for matching.
   @StringProperty(displayName = "Cancel Authentication Token Order",
         optional = true,
         description = "Roles required to cancel a token order. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String unorderNewToken;

   // This is a plain role field for the deleteToken action.
   @StringProperty(displayName = "Delete Authentication Token",
         optional = true,
         description = "Roles required to delete a token. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String deleteToken;

   // Activation and deactivation have separate role lists.
   @StringProperty(displayName = "Activate Authentication Token",
         optional = true,
         description = "Roles required to activate a token. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String activateToken;

   // This is a plain role field for the deactivateToken action.
   @StringProperty(displayName = "Deactivate Authentication Token",
         optional = true,
         description = "Roles required to deactivate a token. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String deactivateToken;

   // The field name generateTokenIak is the action name used for matching.
   @StringProperty(displayName = "Generate Token Activation Key IAK",
         optional = true,
         description = "Roles required to generate an IAK activation key. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String generateTokenIak;

   // The description says this list covers importing tokens, under the action name manageTokens.
   @StringProperty(displayName = "Token Management",
         optional = true,
         description = "Roles required to manage (import) tokens. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String manageTokens;

   // This description does not append HELP_TEXT and spells out its own wording around
   // NO_RESTRICTION. Edits to HELP_TEXT do not reach this property or the next two.
   @StringProperty(displayName = "View OATH OTP Token Secret",
         optional = true,
         description = "Roles required to view the shared secret of OATH OTP tokens. "
               + "At least one of the listed, comma-separated roles are sufficient. "
               + "No value means not allowed for anyone. '" + NO_RESTRICTION + "' allows access to everyone.",
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String viewOathOtpTokenSecret;

   // This gates showing activation codes, for example when letters are created or fetched. It uses
   // its own inline help text rather than HELP_TEXT.
   @StringProperty(displayName = "View Airlock 2FA Activation Secret",
         optional = true,
         description = "Roles required to view the Airlock 2FA activation code(s), e.g. when creating or fetching Airlock 2FA activation letters. "
               + "At least one of the listed, comma-separated roles are sufficient. "
               + "No value means not allowed for anyone. '" + NO_RESTRICTION + "' allows access to everyone.",
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String viewAirlock2FAActivationSecret;

   // This is the last field of the token group. Like the two before it, it carries its own inline
   // help text.
   @StringProperty(displayName = "View Cronto Activation Secret",
         optional = true,
         description = "Roles required to view the Cronto activation code(s). "
               + "At least one of the listed, comma-separated roles are sufficient. "
               + "No value means not allowed for anyone. '" + NO_RESTRICTION + "' allows access to everyone.",
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TOKEN_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String viewCrontoActivationSecret;


   // This is the first field of the Technical Clients Management group. It has no displayName
   // attribute, unlike its neighbours.
   @StringProperty(description = "Roles required to view technical clients (list with details). " +
         HELP_TEXT,
         optional = true,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TECHNICAL_CLIENTS_SETTINGS)
   private String viewTechnicalClients;

   // The single action createEditTechnicalClient covers creating and editing clients, API keys and
   // plans, and also deleting API keys and plans. Splitting these apart would need new fields
   // named after matching Actions constants.
   @StringProperty(description = "Roles required to create and edit technical clients, " +
         "its API keys and plans. Also allows to delete API keys and plans. " +
         HELP_TEXT,
         displayName = "Create And Edit Technical Clients / API Keys / Plans",
         optional = true,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TECHNICAL_CLIENTS_SETTINGS)
   private String createEditTechnicalClient;

   // Deleting the client itself has its own action, deleteTechnicalClient, apart from the
   // deletions covered by createEditTechnicalClient.
   @StringProperty(description = "Roles required to delete technical clients. " +
         HELP_TEXT,
         displayName = "Delete Technical Clients",
         optional = true,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TECHNICAL_CLIENTS_SETTINGS)
   private String deleteTechnicalClient;

   // One action covers locking both technical clients and their API keys.
   @StringProperty(description = "Roles required to lock technical clients and API keys. " +
         HELP_TEXT,
         displayName = "Lock Technical Clients / API Keys",
         optional = true,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TECHNICAL_CLIENTS_SETTINGS)
   private String lockTechnicalClient;

   // One action covers unlocking both technical clients and their API keys.
   @StringProperty(description = "Roles required to unlock technical clients and API keys. " +
         HELP_TEXT,
         displayName = "Unlock Technical Clients / API Keys",
         optional = true,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = TECHNICAL_CLIENTS_SETTINGS)
   private String unlockTechnicalClient;

   // This is the first field of the Maintenance Message Management group. Its roles are registered
   // under the action listMaintenanceMessages.
   @StringProperty(displayName = "List Maintenance Messages",
         optional = true,
         description = "Roles required to list maintenance messages. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = MAINTENANCE_MESSAGE_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String listMaintenanceMessages;

   // This is a plain role field for editing maintenance messages.
   @StringProperty(displayName = "Edit Maintenance Messages",
         optional = true,
         description = "Roles required to edit maintenance messages. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = MAINTENANCE_MESSAGE_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String editMaintenanceMessage;

   // This is the last field of the maintenance group. It is matched by the name
   // deleteMaintenanceMessage.
   @StringProperty(displayName = "Delete Maintenance Messages",
         optional = true,
         description = "Roles required to delete maintenance messages. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = MAINTENANCE_MESSAGE_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String deleteMaintenanceMessage;

   // This is the first field of the Administrator Management group. Each field here is registered
   // only if its name is an allowed action in the current mode.
   @StringProperty(displayName = "List Administrators",
         optional = true,
         description = "Roles required to list administrators. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String listAdministrators;

   // This is a plain role field for viewAdministrator.
   @StringProperty(displayName = "View Administrators",
         optional = true,
         description = "Roles required to view administrator details. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String viewAdministrator;

   // The description warns that editing administrators includes assigning roles, so holders of
   // this list can pass it on to others.
   @StringProperty(displayName = "Edit Administrators",
         optional = true,
         description = "<p>Roles required to edit administrators. " + HELP_TEXT + "</p>" +
               "<p><em>CAUTION</em>: Editing administrators includes assigning roles to administrators. " +
               "Thus, an administrator with this privilege is able to assign this privilege also to other administrators.</p>",
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String editAdministrator;

   // This is a plain role field for deleteAdministrator.
   @StringProperty(displayName = "Delete Administrators",
         optional = true,
         description = "Roles required to delete administrators. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String deleteAdministrator;

   // The field is named createAdministrator; that name, not the label, is matched against Actions.
   @StringProperty(displayName = "Add New Administrators",
         optional = true,
         description = "Roles required to create administrators. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String createAdministrator;

   // Locking and unlocking administrators have separate role lists.
   @StringProperty(displayName = "Lock Administrators",
         optional = true,
         description = "Roles required to lock administrators. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String lockAdministrator;

   // This is a plain role field for unlockAdministrator.
   @StringProperty(displayName = "Unlock Administrators",
         optional = true,
         description = "Roles required to unlock administrators. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String unlockAdministrator;

   // This is a plain role field for deleteAdministratorPassword.
   @StringProperty(displayName = "Delete Administrator's Password",
         optional = true,
         description = "Roles required to delete administrators password. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String deleteAdministratorPassword;

   // The description limits this list to an administrator changing their own password.
   @StringProperty(displayName = "Change Administrator's Password",
         optional = true,
         description = "Roles required for an administrator to change his own password. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String changeAdministratorPassword;

   // This is the last field of the administrator group. Its roles are registered under
   // generateAdministratorPassword.
   @StringProperty(displayName = "Generate Administrator Password",
         optional = true,
         description = "Roles required to generate administrators password. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = ADMINISTRATOR_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String generateAdministratorPassword;

   // This is the first field of the Configuration Management group. Editing and applying are
   // separate actions.
   @StringProperty(displayName = "Edit Configuration",
         optional = true,
         description = "Roles required to edit configurations. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = CONFIGURATION_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String editConfig;

   // The description warns that applying config can change these very access rules. Holders of
   // this list can therefore widen their own rights.
   @StringProperty(displayName = "Apply Configuration",
         optional = true,
         description = "<p>Roles required to apply configurations. " + HELP_TEXT + "</p>" +
               "<p><em>CAUTION</em>: Because administrator access control is also part of the configuration, " +
               "an administrator with this privilege can possibly gain all possible administrator rights.</p>",
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = CONFIGURATION_MANAGEMENT_ACCESS_CONTROL_SETTINGS)
   private String applyConfig;

   // This is the first field of the Miscellaneous group. Its roles are registered under viewLog.
   @StringProperty(displayName = "View Log Files",
         optional = true,
         description = "Roles required to view log files. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = MISC_ACCESS_CONTROL_SETTINGS)
   private String viewLog;

   // The description says the one action viewLicense covers both viewing and editing the license.
   @StringProperty(displayName = "View License",
         optional = true,
         description = "Roles required to view and edit the license. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = MISC_ACCESS_CONTROL_SETTINGS)
   private String viewLicense;

   // This is the last role field. After it come only the built controller and the mode flag, and
   // neither is a plugin property.
   @StringProperty(displayName = "Access Service Container Management",
         optional = true,
         description = "Roles required to access the service container. " + HELP_TEXT,
         suggestedValues = {NO_RESTRICTION, "useradmin", "helpdesk", "useradmin,helpdesk", "useradmin,tokenadmin", "tokenadmin,helpdesk",
         "useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
   @GroupProperty(groupIdentifier = MISC_ACCESS_CONTROL_SETTINGS)
   private String accessServiceContainer;


   // This holds the controller built by initializeAccessController. It is replaced by a new object
   // on every initialization and is null until the first one runs. getAccessController returns it.
   private AccessController accessController;
   // This defaults to false. Both create methods read it: it picks the action set from
   // Actions.allowedActions and the mappings from ActionsToRest, and when true it makes
   // createRestAccessController ignore restServiceAccessController.
   private boolean recoveryMode;

   // Lombok's @Builder on this constructor generates a builder over exactly these parameters.
   // accessController and recoveryMode are not among them, so a built instance has no controller
   // until activation or setRecoveryMode runs initializeAccessController.
   @Builder
   public RoleBasedAccessControllerConfig(ResourceAccessController restServiceAccessController, String listUsers, String viewUser,
         String viewUserLogs,
         String viewContextData, List<ContextDataAccessRule> detailedViewContextData, String displayUserManagementExtensions,
         List<UserManagementExtensionAccessRuleConfig> detailedDisplayUserManagementExtensions, String editUser, List<ContextDataAccessRule> detailedEditContextData,
         String editUsername, String deleteUser, String createUser, String lockUser, String unlockUser, String manageOAuth2Consents,
         String orderPassword, String unorderPassword, String deletePassword, String generatePassword, String triggerPasswordReset, String viewToken,
         String editToken, String orderNewToken, String unorderNewToken, String deleteToken, String activateToken,
         String deactivateToken, String generateTokenIak, String manageTokens, String viewOathOtpTokenSecret, String viewAirlock2FAActivationSecret,
         String viewCrontoActivationSecret,
         String viewTechnicalClients, String createEditTechnicalClient, String deleteTechnicalClient, String lockTechnicalClient, String unlockTechnicalClient,
         String listMaintenanceMessages, String editMaintenanceMessage, String deleteMaintenanceMessage, String listAdministrators, String viewAdministrator,
         String editAdministrator, String deleteAdministrator, String createAdministrator, String lockAdministrator, String unlockAdministrator,
         String deleteAdministratorPassword, String changeAdministratorPassword, String generateAdministratorPassword, String editConfig, String applyConfig,
         String viewLog, String viewLicense, String accessServiceContainer) {
      // Each argument is stored as given, and the three lists are kept by reference without
      // copying. Later changes to a list passed in are seen by the next initialization.
      this.restServiceAccessController = restServiceAccessController;
      this.listUsers = listUsers;
      this.viewUser = viewUser;
      this.viewUserLogs = viewUserLogs;
      this.viewContextData = viewContextData;
      this.detailedViewContextData = detailedViewContextData;
      this.displayUserManagementExtensions = displayUserManagementExtensions;
      this.detailedDisplayUserManagementExtensions = detailedDisplayUserManagementExtensions;
      this.editUser = editUser;
      this.detailedEditContextData = detailedEditContextData;
      this.editUsername = editUsername;
      this.deleteUser = deleteUser;
      this.createUser = createUser;
      this.lockUser = lockUser;
      this.unlockUser = unlockUser;
      this.manageOAuth2Consents = manageOAuth2Consents;
      this.orderPassword = orderPassword;
      this.unorderPassword = unorderPassword;
      this.deletePassword = deletePassword;
      this.generatePassword = generatePassword;
      this.triggerPasswordReset = triggerPasswordReset;
      this.viewToken = viewToken;
      this.editToken = editToken;
      this.orderNewToken = orderNewToken;
      this.unorderNewToken = unorderNewToken;
      this.deleteToken = deleteToken;
      this.activateToken = activateToken;
      this.deactivateToken = deactivateToken;
      this.generateTokenIak = generateTokenIak;
      this.manageTokens = manageTokens;
      this.viewOathOtpTokenSecret = viewOathOtpTokenSecret;
      this.viewAirlock2FAActivationSecret = viewAirlock2FAActivationSecret;
      this.viewCrontoActivationSecret = viewCrontoActivationSecret;
      this.viewTechnicalClients = viewTechnicalClients;
      this.createEditTechnicalClient = createEditTechnicalClient;
      this.deleteTechnicalClient = deleteTechnicalClient;
      this.lockTechnicalClient = lockTechnicalClient;
      this.unlockTechnicalClient = unlockTechnicalClient;
      this.listMaintenanceMessages = listMaintenanceMessages;
      this.editMaintenanceMessage = editMaintenanceMessage;
      this.deleteMaintenanceMessage = deleteMaintenanceMessage;
      this.listAdministrators = listAdministrators;
      this.viewAdministrator = viewAdministrator;
      this.editAdministrator = editAdministrator;
      this.deleteAdministrator = deleteAdministrator;
      this.createAdministrator = createAdministrator;
      this.lockAdministrator = lockAdministrator;
      this.unlockAdministrator = unlockAdministrator;
      this.deleteAdministratorPassword = deleteAdministratorPassword;
      this.changeAdministratorPassword = changeAdministratorPassword;
      this.generateAdministratorPassword = generateAdministratorPassword;
      this.editConfig = editConfig;
      this.applyConfig = applyConfig;
      this.viewLog = viewLog;
      this.viewLicense = viewLicense;
      this.accessServiceContainer = accessServiceContainer;
   }

   // Switching the mode rebuilds the controller at once, so the new mode takes effect without a
   // new config activation.
   @Override
   public void setRecoveryMode(boolean recoveryMode) {
      // The flag must be stored before initializing, because both create methods read recoveryMode
      // while they build.
      this.recoveryMode = recoveryMode;

      initializeAccessController();
   }

   // The plugin framework calls this through the @AfterConfigActivation annotation. By then the
   // configured property values are set, and they are read into a fresh controller.
   @AfterConfigActivation
   void afterConfigActivation() {
      initializeAccessController();
   }

   // This builds both parts from the current fields and swaps in a new CombiningAccessController.
   // Properties changed after this call have no effect until the next call.
   private void initializeAccessController() {
      // The REST part is built first. Its rules come from ActionsToRest, the fixed open paths and,
      // outside recovery mode, the configured REST controller.
      ResourceAccessController restAccessController = createRestAccessController();
      // The action part is built second, from the reflected role fields and the fine-grained
      // lists.
      ActionBasedAccessController actionAccessController = createActionBasedAccessController();
      // The REST part is passed first and the action part second. How their decisions are merged
      // is up to CombiningAccessController.
      accessController = new CombiningAccessController(restAccessController, actionAccessController);
   }

   // The result is a single ResourceAccessController that merges the configured controller's
   // rules, the fixed open rules and the role-derived rules. No rule is ever removed here; this
   // method only adds.
   private ResourceAccessController createRestAccessController() {
      // ActionsToRest gets this config and the mode, and produces REST rules grouped under String
      // keys. Only the rule lists are used below; the keys are ignored.
      ActionsToRest actionsToRest = new ActionsToRest(this, recoveryMode);
      Map<String, List<ResourceAccessControllerAccessRule>> actionToRestMappings = actionsToRest.getMappings();

      ResourceAccessControllerBuilder resourceAccessController;
      // Both conditions must hold to reuse the configured controller. In recovery mode, or when
      // none is configured, its rules are left out entirely.
      if (!recoveryMode && restServiceAccessController != null) {
         // toBuilder starts from the configured controller's own rules, which is why it can only
         // add access on top of the role-based rules.
         resourceAccessController = restServiceAccessController.toBuilder();
      } else {
         // This builder starts with none of the configured controller's rules, only what is added
         // below.
         resourceAccessController = PluginPropertyBuilderInitializer.builder(ResourceAccessControllerBuilder.class);
      }

      // Always allow access to the Adminapp
      resourceAccessController.allowRule(allow(Pattern.compile("/adminapp"), "GET", NO_RESTRICTION));
      // REST resource for usage data...
      resourceAccessController.allowRule(allow(Pattern.compile("/usage-data"), "GET", NO_RESTRICTION));
      // REST resources for user detail...
      resourceAccessController.allowRule(allow(Pattern.compile("/adminapp/user-detail/?"), "GET", NO_RESTRICTION));
      // The character class [^/]+ admits one or more characters other than '/', so this rule
      // covers a single path segment after user-detail. The rule above covers the bare path with
      // an optional trailing slash.
      resourceAccessController.allowRule(allow(Pattern.compile("/adminapp/user-detail/[^/]+"), "GET", NO_RESTRICTION));
      // REST resource for generic tokens in UI...
      resourceAccessController.allowRule(allow(Pattern.compile("/adminapp/ui/tokens/generic/[^/]+"), "GET", NO_RESTRICTION));
      // REST call for validating dynamic URLs...
      resourceAccessController.allowRule(allow(Pattern.compile("/adminapp/validate-dynamic-urls"), "POST", NO_RESTRICTION));
      // Access to license warnings ...
      resourceAccessController.allowRule(allow(Pattern.compile("/license/warnings/?"), "GET", NO_RESTRICTION));

      // Every rule of every mapping is added whatever its key, so an action may map to several
      // REST rules or to none.
      for (var e : actionToRestMappings.entrySet()) {
         List<ResourceAccessControllerAccessRule> accessRules = e.getValue();
         // allowRule is called once per rule, in the order each list holds them.
         accessRules.forEach(resourceAccessController::allowRule);
      }

      // build produces the finished controller from the builder, with the fixed rules and the
      // mapped rules included.
      return resourceAccessController.build();
   }

   // This is a helper for the fixed open rules. It wraps a path pattern, a method given as a plain
   // string such as "GET", and a role string into one access rule, using a builder from
   // PluginPropertyBuilderInitializer.
   private ResourceAccessControllerAccessRule allow(Pattern pathPattern, String methodPattern, String roles) {
      // Every call creates a new builder, so the rules share no builder state.
      return PluginPropertyBuilderInitializer.builder(ResourceAccessControllerAccessRuleBuilder.class)
            .pathPattern(pathPattern)
            .methodPattern(methodPattern)
            .roles(roles)
            .build();
   }

   // The action controller is filled in two passes. First come plain role fields matched to
   // allowed actions by name, then derived actions from the three fine-grained lists. Each pass
   // runs only for actions allowed in the current mode.
   private ActionBasedAccessController createActionBasedAccessController() {
      // The names of Actions.allowedActions(recoveryMode) form the filter set. Any field or list
      // whose action name is missing from it registers nothing.
      Set<String> allowedActions = Actions.allowedActions(recoveryMode).stream()
            .map(Actions::name)
            .collect(Collectors.toSet());

      // This is a new controller on each build, so actions registered by an earlier build are not
      // carried over.
      ActionBasedAccessController actionAccessController = new ActionBasedAccessController();

      // The lookup uses getClass(), so String fields of a runtime subclass are included too and
      // take part when their names match allowed actions.
      Set<Field> fields = ReflectionHelper.getAllFieldsOfType(String.class, getClass());
      // A field takes part only if its name is in allowedActions. In recovery mode, for example,
      // the roles of any action missing from the recovery set are simply not registered. The value
      // is read reflectively with "" as the extra argument to getStringValue.
      fields.stream()
            .filter(field -> allowedActions.contains(field.getName()))
            .forEach(field -> actionAccessController
                  .addAction(field.getName(), ReflectionHelper.getStringValue(field, this, ""))
            );

      // Inject role scopes for context data fields for 'view' and 'edit'
      if (allowedActions.contains(Actions.viewContextData.name()) && detailedViewContextData != null) {
         // A null detailedViewContextData is skipped, as if no fine-grained rules were set. Each
         // rule becomes its own
         // action named from the base action plus the context data field, and a null roles value
         // is turned into "" so the field is denied rather than left unregistered.
         detailedViewContextData.forEach(rule -> actionAccessController
               .addAction(ContextDataAccessRule.toAction(Actions.viewContextData, rule.getContextDataField()), rule.getRoles() == null ? "" : rule.getRoles()));
      }
      if (allowedActions.contains(Actions.editUser.name()) && detailedEditContextData != null) {
         // Fine-grained edit rules hang off the editUser action, not a separate edit-context-data
         // action, so they are injected only when editUser is allowed in this mode. As above, a
         // null list is skipped and null roles become "".
         detailedEditContextData.forEach(rule -> actionAccessController
               .addAction(ContextDataAccessRule.toAction(Actions.editUser, rule.getContextDataField()), rule.getRoles() == null ? "" : rule.getRoles()));
      }
      // Inject role scopes for User Management Extensions
      if (allowedActions.contains(Actions.displayUserManagementExtensions.name()) && detailedDisplayUserManagementExtensions != null) {
         // Extension rules are keyed by the rule's id through
         // UserManagementExtensionAccessRuleConfig.toAction and are skipped entirely when
         // displayUserManagementExtensions is not allowed in the current mode. A null list is
         // skipped.
         detailedDisplayUserManagementExtensions.forEach(rule -> actionAccessController
               .addAction(UserManagementExtensionAccessRuleConfig.toAction(rule.getId()), rule.getRoles() == null ? "" : rule.getRoles()));
      }

      // The returned controller holds both the field-based and the fine-grained actions.
      // initializeAccessController combines it with the REST controller.
      return actionAccessController;
   }

   // This returns the cached combination from the last initialization and does not rebuild on each
   // call.
   @Override
   public AccessController getAccessController() {
      // The value is null if neither afterConfigActivation nor setRecoveryMode has run on this
      // instance.
      return accessController;
   }

}
