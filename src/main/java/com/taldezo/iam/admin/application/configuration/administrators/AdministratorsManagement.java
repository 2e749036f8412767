/*
 * Holds the Adminapp's administrator configuration: which roles and role combinations can be
 * assigned, which roles are protected against privilege escalation (PEPAR), the superadmin role
 * name, password generation and hashing, extra list and detail fields, the admin user store and
 * the lock reasons. Three static validators read raw property values by name from a
 * PluginConfiguration and throw PropertyConstraintViolationException when the role settings
 * contradict each other. After activation, sortRoleCombos rewrites each role combination into a
 * trimmed, alphabetically sorted string. Lombok generates the getters, but PEPAR roles are exposed
 * as a set and the user store is resolved through its provider.
 */
package com.taldezo.iam.admin.application.configuration.administrators;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.SHA256Base64PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * This configuration entry defines how administrators are managed with this airlock IAM installation.
 *
 */
@Plugin(
        description = "Configuration of administrators in the Adminapp."
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class AdministratorsManagement {

    /**
     * When the property is unset the default "true" applies; checkRoleCombinations reads the raw
     * value itself and also treats an absent value as enabled.
     */
    @BooleanProperty(
            description = "If enabled, role combinations can be defined. The system then enforces that only one role combination can be chosen. If disabled, roles can arbitrarily be assigned. However, the configuration of role combinations is not allowed.",
            defaultValue = "true",
            optional = true
    )

    private boolean enforceRoleCombinations;
    /**
     * Property name the validators use to look up the raw configured value; it matches the field
     * name.
     */
    private static final String ENFORCE_ROLE_COMBINATIONS_FIELD = "enforceRoleCombinations";
    /**
     * Only acts when enforcement is off: it then rejects every entry that contains a comma, so
     * only single roles remain assignable. With enforcement on or unset it returns at once without
     * reading the role list.
     */
    @ConfigurationValidator
    public static void checkRoleCombinations(
            PluginConfiguration conf,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {

        var value = conf.getSimplePropertyConfigurationValue(
                ENFORCE_ROLE_COMBINATIONS_FIELD,
                env,
                context);

        // Boolean.parseBoolean ignores case, so "TRUE" enables enforcement, while any text other
        // than "true", including "yes", disables it.
        var enforceRoleCombinations = value == null || Boolean.parseBoolean(value);

        if (enforceRoleCombinations) {
            return;
        }

        var roleCombos = conf.getSimpleListPropertyConfigurationValue(
                ASSIGNABLE_ROLE_COMBINATIONS_FIELD,
                env,
                context);

        // The role list is mandatory with at least one element; if it is absent, requireNonNull
        // throws NullPointerException instead of a constraint violation.
        for (var role : Objects.requireNonNull(roleCombos)) {
            // With enforcement off, ["useradmin", "superadmin"] passes, but the first entry such
            // as "useradmin,tokenadmin" makes the whole configuration fail.
            if (role.contains(",")) {
                throw new PropertyConstraintViolationException(
                        ASSIGNABLE_ROLE_COMBINATIONS_FIELD,
                        conf,
                        env,
                        context,
                        "Role combinations are not allowed when 'Enforce Role Combinations' is disabled."
                );
            }
        }
    }

    /**
     * Each entry is either one role or a comma-separated combination; after activation
     * sortRoleCombos replaces this list with normalized entries, so callers of the getter see
     * sorted, trimmed combinations.
     */
    @StringListProperty(
            description = "<p>Defines a list of roles (or combination of roles). Only the specified roles (or combination of roles) can be assigned to the administrators.</p>\n" +
                    "<p>Role combinations are specified using comma-separate entries (e.g. \"useradmin,tokenadmin\").\n" +
                    "These combinations can only be assigned to or removed from an admin together.\n" +
                    "At least one role (or combination of roles) must contain the \"superadmin\" role.</p>\n" +
                    "<p>Translations for the roles displayed in the administrators management UI can be defined using the\n" +
                    "Adminapp translation keys <tt>roles.admin.labels.[rolename]</tt>, where <tt>[rolename]</tt> is one of the entries. E.g.:\n" +
                    "<ul>" +
                    "<li><tt>roles.admin.labels.useradmin = User Admin</tt></li>\n" +
                    "<li><tt>roles.admin.labels.useradmin,tokenadmin = Special Admin</tt></li>\n" +
                    "</ul></p>",
            displayName = ASSIGNABLE_ROLE_COMBINATIONS_DISPLAY_NAME,
            optional = false,
            minElements = 1,
            unique = true,
            exampleElements= {
                    "useradmin",
                    "tokenadmin",
                    "superadmin",
                    "useradmin,tokenadmin",
                    "useradmin,tokenadmin,superadmin",
            }
    )
    private List<String> assignableRoleCombinations;

    private static final String ASSIGNABLE_ROLE_COMBINATIONS_FIELD = "assignableRoleCombinations";
    public static final String ASSIGNABLE_ROLE_COMBINATIONS_DISPLAY_NAME = "Assignable Role Combinations";

    /**
     * No Lombok getter is generated for this field; getPeparRoles exposes it as a set instead, and
     * assertAllPeparRolesAreInRoleCombos requires every entry to appear in some assignable
     * combination.
     */
    @StringListProperty(
            description = """
                    <p>Defines a list of protected roles. Operations on an administrator with one of these roles \
                    can only be performed by another administrator that also at least has one of these roles assigned. </p>\
                    <p>Each entry contains a single role. </p>""",
            displayName = PRIVILEGE_ESCALATION_PROTECTED_ADMIN_ROLES_DISPLAY_NAME,
            unique = true,
            optional = true,
            exampleElements = {
                    "useradmin",
                    "tokenadmin",
                    "superadmin"
            }
    )
    @Getter(AccessLevel.NONE)
    private List<String> privilegeEscalationProtectedAdminRoles;
    private static final String PRIVILEGE_ESCALATION_PROTECTED_ADMIN_ROLES_FIELD = "privilegeEscalationProtectedAdminRoles";
    private static final String PRIVILEGE_ESCALATION_PROTECTED_ADMIN_ROLES_DISPLAY_NAME = "Privilege Escalation Protected Admin Roles (PEPAR)";

    /**
     * Must match one role token in the assignable combinations, as
     * assertSuperadminRoleInRoleCombos checks.
     */
    @StringProperty(
            description = "Defines the name of the \"superadmin\" role. Access control must be configured accordingly to define the allowed actions of this role.",
            optional = false,
            suggestedValues = "superadmin"
    )
    private String superAdminRole;

    private static final String SUPER_ADMIN_ROLE_FIELD = "superAdminRole";

    /**
     * Passes as soon as any role token in any combination equals the superadmin role, with both
     * sides trimmed and compared case-sensitively. Example: superAdminRole "superadmin" and
     * combinations ["useradmin", "tokenadmin, superadmin"] pass on the token " superadmin" of the
     * second entry; "SuperAdmin" would not match.
     */
    @ConfigurationValidator
    public static void assertSuperadminRoleInRoleCombos(
            PluginConfiguration conf,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment) throws PropertyTypeMismatchException, PropertyConstraintViolationException {

        var superadminRole = conf.getSimplePropertyConfigurationValue(
                SUPER_ADMIN_ROLE_FIELD,
                env,
                context);

        var roleCombos = conf.getSimpleListPropertyConfigurationValue(
                ASSIGNABLE_ROLE_COMBINATIONS_FIELD,
                env,
                context);

        for (var combo : Objects.requireNonNull(roleCombos)) {
            // StringUtils.split drops empty tokens, so "a,,b" gives ["a", "b"] and a trailing
            // comma adds nothing.
            var roles = StringUtils.split(combo, ',');
            for (var role : roles) {
                if (Objects.requireNonNull(superadminRole).trim().equals(role.trim())) {
                    return;
                }
            }
        }

        // Reached only after every token of every combination has been compared without a match.
        throw new PropertyConstraintViolationException(
                ASSIGNABLE_ROLE_COMBINATIONS_FIELD,
                conf,
                env,
                context,
                "The superadmin role \"" + superadminRole + "\" is not part of any assignable role combination."
        );
    }

    /**
     * Ensures each protected role can actually be assigned; a protected role that appears in no
     * combination makes the configuration fail.
     */
    @ConfigurationValidator
    public static void assertAllPeparRolesAreInRoleCombos(
            PluginConfiguration conf,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment) throws PropertyTypeMismatchException, PropertyConstraintViolationException {

        var configuredPeparRoles = conf.getSimpleListPropertyConfigurationValue(
                PRIVILEGE_ESCALATION_PROTECTED_ADMIN_ROLES_FIELD,
                env,
                context);

        // An unset or empty PEPAR list needs no check, and the role combinations are not read in
        // that case.
        if (configuredPeparRoles == null || configuredPeparRoles.isEmpty()) {
            return;
        }

        var configuredComboRoles = conf.getSimpleListPropertyConfigurationValue(
                ASSIGNABLE_ROLE_COMBINATIONS_FIELD,
                env,
                context);
        // Flattens all combinations into one set of trimmed role names, for example
        // ["useradmin,tokenadmin", "superadmin"] becomes {useradmin, tokenadmin, superadmin}.
        var flattenedUniqueAssignableRoles = Objects.requireNonNull(configuredComboRoles).stream()
                .flatMap(combo -> Arrays.stream(StringUtils.split(combo, ',')))
                .map(String::trim)
                .collect(Collectors.toSet());

        // Copies the PEPAR roles so removeAll does not change the list returned by the
        // configuration. PEPAR entries are compared exactly as given, without trimming, against
        // the trimmed combination roles.
        Set<String> peparRolesNotWithinConfiguredComboRoles = new HashSet<>(configuredPeparRoles);
        peparRolesNotWithinConfiguredComboRoles.removeAll(flattenedUniqueAssignableRoles);

        if (peparRolesNotWithinConfiguredComboRoles.isEmpty()) {
            return;
        }

        // Example: PEPAR ["superadmin", "auditor"] with the combinations above leaves {auditor},
        // so the message ends with "The following are not: auditor"; when several roles are
        // missing, their order follows HashSet iteration.
        throw new PropertyConstraintViolationException(
                PRIVILEGE_ESCALATION_PROTECTED_ADMIN_ROLES_FIELD,
                conf,
                env,
                context,
                "All \"Privilege Escalation Protected Admin Roles (PEPAR)\" have to be configured in \"Assignable Role Combinations\". The following are not: "
                        + String.join(", ", peparRolesNotWithinConfiguredComboRoles)
        );
    }


    /**
     * Falls back to ExtendedStringGenerator when no generator is configured.
     */
    @PluginProperty(
            description = "Plugin used to generate passwords for administrators. It defines the length and the characters in the generator passwords.",
            optional = true,
            defaultValue = ExtendedStringGenerator.class
    )
    private SecretStringGenerator passwordGenerator;

    /**
     * Falls back to SHA256Base64PasswordHash when no hash function is configured.
     */
    @PluginProperty(
            description = """
                    The hash function used to store the password. Make sure it is the same as used when verifying the password.<p><b>NOTE:</b> \
                    Some password hashes, such as SHA 256 Password Hash or Scrypt Password Hash, produce binary output. \
                    If one of these is used, make sure the persistence layer supports binary data in the hash field \
                    and the corresponding persistence plugins (e.g. Database User Store or Ldap Connector) are configured \
                    to treat hash values as binary values.<br/>\
                    In case the persistence layer expects a string, encode the password hash by wrapping it with an encoder. \
                    To achieve this, use the Password Hash Configuration plugin and specify the hash function \
                    (such as Scrypt Password Hash) together with the desired encoder. We recommend using the Base64 Password Hash Encoder.</p>""",
            optional = true,
            defaultValue = SHA256Base64PasswordHash.class
    )
    private PasswordHash passwordHashFunction;


    @PluginListProperty(
            description = "The property names and labels of context data to be displayed on the admin list page. Usually, this is the first- and last name of the administrator." +
                    "<p>The data for the columns is taken from the context data container of the available administrators. <b>The configuration of the used admin persister must include the context data properties referenced here.</b></p>" +
                    "<p>The columns are displayed in addition to the following columns:" +
                    "<ul>" +
                    " <li>username</li>" +
                    " <li>assigned roles</li>" +
                    " <li>locked flag</li>" +
                    "</ul></p>",
            optional = true
    )
    private List<UserProfileItemConfig> columnsInAdminList;

    @PluginListProperty(
            description = "The property names and labels of context data to be displayed on the admin detail page." +
                    "<p>The data for is taken from the context data container of the selected administrator. <b>The configuration of the used admin persister must include the context data properties referenced here.</b>",
            displayName = ROWS_ON_ADMIN_DETAIL_PAGE_DISPLAY_NAME,
            optional = true
    )
    private List<UserProfileItemConfig> rowsOnAdminDetailPage;
    public static final String ROWS_ON_ADMIN_DETAIL_PAGE_DISPLAY_NAME = "Rows On Admin Detail Page";

    /**
     * Holds the provider, not the store itself; getAdminUserStore replaces the Lombok getter and
     * returns the store the provider supplies.
     */
    @PluginProperty(
            description = "User store to manage administrator data.",
            displayName = ADMIN_USER_STORE_DISPLAY_NAME,
            optional = false
    )
    private UserStoreProvider adminUserStore;

    public static final String ADMIN_USER_STORE_DISPLAY_NAME = "Admin User Store";

    /**
     * Defaults to the single reason "LockReason.InitiatedByAdmin" when not configured; any string
     * is accepted as a reason.
     */
    @StringListProperty(
            description = "Lock reasons listed in this property define the options selectable by an administrator when locking an administrator manually. " +
                    "Any string can be used to identify a lock reason. " +
                    "The following is a set of predefined lockout reasons: " +
                    "<table>" +
                    "<tr><td>LockReason.TooManyLoginFailed</td><td>= Too many login failed</td></tr>" +
                    "<tr><td>LockReason.InitialPasswordExpired</td><td>= Initial password expired</td></tr>" +
                    "<tr><td>LockReason.MaxWrongOldPassword</td><td>= Wrong old password</td></tr>" +
                    "<tr><td>LockReason.InitiatedByUser</td><td>= Initiated by user</td></tr>" +
                    "<tr><td>LockReason.InitiatedByAdmin</td><td>= Initiated by administrator</td></tr>" +
                    "</table>",
            optional = true,
            exampleElements = {"LockReason.InitiatedByAdmin"},
            defaultValue = "LockReason.InitiatedByAdmin"
    )
    private List<String> lockReasons;

    /**
     * Normalizes every role combination by trimming its roles and sorting them alphabetically.
     */
    @AfterConfigActivation
    void sortRoleCombos() {
        // Builds a new list and then assigns it to the field, so the original list object is not
        // modified. The property is mandatory, so the loop expects a non-null list.
        List<String> sortedCombos = new ArrayList<>();
        for (var combo : assignableRoleCombinations) {
            sortedCombos.add(sortElementsInCsv(combo));
        }
        assignableRoleCombinations = sortedCombos;
    }

    /*package*/
    static String sortElementsInCsv(String unsortedCsv) {
        // Example: " useradmin,superadmin ,tokenadmin" splits into three tokens, is trimmed, is
        // sorted to superadmin, tokenadmin, useradmin, and is joined as
        // "superadmin,tokenadmin,useradmin". Empty tokens are dropped, and Arrays.sort uses
        // natural String order, so uppercase letters sort before lowercase ones.
        var elements = StringUtils.split(unsortedCsv, ',');
        for (var i = 0; i < elements.length; i++) {
            elements[i] = elements[i].trim();
        }
        Arrays.sort(elements);
        return StringUtils.join(elements, ',');
    }

    /**
     * Returns a new mutable set on every call, so callers cannot change the configured list
     * through it. An unset property gives an empty set, and duplicate entries collapse to one.
     */
    public Set<String> getPeparRoles() {
        return privilegeEscalationProtectedAdminRoles == null
                ? new HashSet<>()
                : new HashSet<>(privilegeEscalationProtectedAdminRoles);
    }

    /**
     * Asks the configured provider for its store on every call instead of caching it.
     */
    public UserStore getAdminUserStore() {
        return adminUserStore.getUserStore();
    }


}
