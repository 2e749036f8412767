/*
 * User-group dependent settings for the admin tool. A group condition decides whether a
 * configuration applies to a given user, and the remaining properties control manageable tokens,
 * editing, which sections are shown, assignable roles, detail-page rows and locking. The only
 * behavior is useForUser. Everything else is read through Lombok getters.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.core.misc.persistency.UserGroupCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Objects;

@Plugin(description = "Defines user-group dependent user settings for the admin tool.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserGroupConfiguration {

    /**
     * Required and exposed without a getter. It is read only by useForUser.
     */
    @PluginProperty(
            description = "The group condition selecting this admin tool settings for a user.",
            optional = false)
    private UserGroupCondition groupCondition;

    /**
     * Optional, but a configured list must contain at least one token controller.
     */
    @PluginListProperty(
            description = "List of authentication tokens that can be managed in the Adminapp.",
            displayName = "Authentication Tokens (Credentials)",
            optional = true,
            minElements = 1)
    @Getter
    private List<TokenController> authenticationTokens;

    /**
     * The default of true is declared for the plugin configuration. An instance built through the
     * builder or the no-arg constructor without setting it keeps Java's false.
     */
    @BooleanProperty(
            description = "If this property is set to \"true\", user data is editable and users can be deleted.",
            optional = true,
            defaultValue = "true")
    @Getter
    private boolean editable;

    /**
     * When built in code without setting it, this also holds Java's default false, which matches
     * the declared default here.
     */
    @BooleanProperty(
            description = "If this property is set to \"true\", a section with the user valid status, "
                    + "valid-from and valid-to dates (if information is available) is displayed. "
                    + "On the user edit page, the valid-from and valid-to dates can be edited.",
            optional = true,
            defaultValue = "false")
    @Getter
    private boolean showUserValidSection;

    /**
     * Optional, so this getter may return null when the property is unset.
     */
    @StringListProperty(description = "Set of roles assignable to users.",
            exampleElements = { "employee", "customer" }, optional = true)
    @Getter
    private List<String> availableUserRoles;

    /**
     * Every property named here must also be present in the persister's context data
     * configuration, as the description requires.
     */
    @PluginListProperty(
            description = "The property names and labels of context data to be displayed on the user detail page."
                    + "<p>The data is taken from the context data container of the selected user. "
                    + "<b>The configuration of the used user persister"
                    + " must include the context data properties referenced here.</b>",
            optional = true)
    @Getter
    private List<UserProfileItemConfig> rowsOnUserDetailPage;

    /**
     * Required property holding the lock reasons, temporary-lock display and session behavior for
     * users of this group.
     */
    @PluginProperty(description = "Configures the behavior of user locking.", optional = false)
    @Getter
    private LockingSettings lockingSettings;

    /**
     * The license restriction annotation ties the availability of this property to the named
     * module affiliation.
     */
    @BooleanProperty(description = "If enabled, the credential migration section is be displayed "
            + "on the user details page. This section contains a choice of authentication methods "
            + "to be assigned to the user after migration.",
            optional = true,
            defaultValue = "false")
    @Getter
    @PluginPropertyLicenseRestriction(moduleAffiliation = "TokenSelfService")
    private boolean showCredentialMigrationSection;

    /**
     * Package-private. A null user throws NullPointerException before the group condition is
     * consulted.
     */
    boolean useForUser(PersistentUser user) {
        Objects.requireNonNull(user);
        return groupCondition.isUserMemberOfGroup(user);
    }

}
