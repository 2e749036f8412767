/*
 * Describes one override for administrators: the roles that select it, an optional user data
 * source and an optional list of assignable user roles. A selection strategy compares
 * getRequiredAdminRoles with an admin's roles to decide whether the override applies. When no data
 * source is set, getUserRepositoryConfiguration returns an empty Optional.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

@Plugin(
        description = "Used to overwrite certain behaviour for administrators with specified roles."
)
@NoArgsConstructor
public class AdminRoleSpecificSetting {

    /**
     * Its value equals the name of the requiredRoles field below.
     */
    static final String REQUIRED_ROLES_PROPERTY = "requiredRoles";
    static final String REQUIRED_ROLES_DISPLAY_NAME = "Required Admin Roles";
    @StringListProperty(
            optional = false,
            exampleElements = {"useradmin", "sysadmin", "useradmin,tokenadmin", "useradmin,sysadmin"},
            displayName = REQUIRED_ROLES_DISPLAY_NAME,
            description = "The roles to match the administrator's roles for selecting the settings defined in this plugin. "
                    + "If multiple required roles are configured, the configured \"Role Specific Settings Selection\" "
                    + "determines whether or not the roles are matching."
    )
    private List<String> requiredRoles;

    @PluginProperty(
            optional = true,
            displayName = "User Data Source",
            description = "<p>The User Data Source to be used for administrators with matching \"Required Admin Roles\" configured above.</p>"
                    + "<p>If not configured, the User Data Source from the Users Configuration is used.</p>"
    )
    private UserRepositoryConfiguration userDataSource;

    @StringListProperty(
            optional = true,
            exampleElements = {"employee", "customer"},
            description = "<p>Set of roles assignable to users for administrators with matching \"Required Admin Roles\" configured above.</p>\n"
                    + "<p>Translations for the roles displayed in the Adminapp user management UI can be defined using the\n"
                    + "Adminapp translation keys <tt>roles.user.labels.[rolename]</tt>.</p>\n"
                    + "<p>If no roles are configured, the default user roles are used.</p>"
    )
    private List<String> availableUserRoles;

    @Builder
    AdminRoleSpecificSetting(UserRepositoryConfiguration userRepositoryConfiguration,
                             @Singular List<String> availableUserRoles, @Singular List<String> requiredRoles) {
        this.userDataSource = userRepositoryConfiguration;
        this.availableUserRoles = availableUserRoles;
        this.requiredRoles = requiredRoles;
    }

    public Optional<UserRepositoryConfiguration> getUserRepositoryConfiguration() {
        return Optional.ofNullable(userDataSource);
    }

    public List<String> getAvailableUserRoles() {
        // Returns the list as held, with no default filled in; it stays null on an instance made
        // with the no-argument constructor if the property is never set.
        return availableUserRoles;
    }

    public Set<Role> getRequiredAdminRoles() {
        // Parses each configured string with Role.parseRole and builds a new set on every call, so
        // strings that parse to equal roles count once; a null list throws a NullPointerException.
        return requiredRoles.stream().map(Role::parseRole).collect(Collectors.toSet());
    }
}
