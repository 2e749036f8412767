/*
 * Shared base for request-authentication plugin settings: an optional user store, username
 * transformers, static roles and a role block list. Subclasses pass these four values through the
 * all-args constructor and add their own credential settings. The getters turn the configured
 * values into ready-to-use forms, using empty collections where a list is absent.
 * getMaxFailedAttempts returns an empty default that a subclass can override to set a lockout
 * limit.
 */
package com.taldezo.iam.common.application.configuration.credential;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

@AllArgsConstructor
@NoArgsConstructor
public abstract class BaseRequestAuthenticationConfig {

    @PluginProperty(
            description = "If configured, the user is loaded from local persistence and checked for validity.\n"
                    + "Authentication fails if the user is not found or is invalid. If no user store is configured,\n"
                    + "no persistency look-up takes place and the authentication is performed on data contained\n" +
                    "within the credential only.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private UserStoreProvider userStore;

    @PluginListProperty(
            displayName = "Username Transformation",
            description = "Transforms the provided username from the credential to a technical user ID.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UsernameTransformer> usernameTransformers;

    /**
     * Package-visible field name that validators use to read the transformer list from a raw
     * plugin configuration. It must stay equal to the field name above.
     */
    static final String USERNAME_TRANSFORMERS_FIELD = "usernameTransformers";

    /**
     * Entries such as sso:300 pass this regex because ':' is allowed here, while the block-list
     * regex below does not allow it.
     */
    @StringListProperty(
            // All allowed chars: "\w" (word characters), "-", "_", ".", ":"
            // "\w" = "[a-zA-Z_0-9]"
            description = "Static list of roles granted to the authenticated user.",
            exampleElements = {"sso", "weak", "authenticated", "sso:300"},
            optional = true,
            validationRegex = "[\\w-_.:]+")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<String> staticRoles;

    @StringListProperty(
            // All allowed chars: "\w" (word characters), "-", "_", "."
            // "\w" = "[a-zA-Z_0-9]"
            description = "List of role names that won't be granted to the authenticated user."
                    + " The block list is also applied to persistent roles (if available).",
            exampleElements = {"superadmin", "special"},
            optional = true,
            validationRegex = "[\\w-_.]+")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<String> rolesBlocklist;

    /**
     * Empty when no user store is configured; otherwise the provider is asked for its store on
     * each call.
     */
    public Optional<UserStore> getUserStore() {
        return Optional.ofNullable(userStore)
                .map(UserStoreProvider::getUserStore);
    }

    /**
     * A null list is treated as empty, so RolesUtil.rolesFrom always gets a list to convert.
     */
    public Set<Role> getStaticRoles() {
        return RolesUtil.rolesFrom(staticRoles == null ? List.of() : staticRoles);
    }

    /**
     * Builds a new mutable set on each call, so callers can change it without touching the
     * configured list. Duplicate names collapse into one entry.
     */
    public Set<String> getRolesBlockList() {
        return rolesBlocklist == null ? new HashSet<>() : new HashSet<>(rolesBlocklist);
    }

    /**
     * Base default meaning no lockout limit. BasicAuthRequestAuthenticationConfig overrides it
     * with a number.
     */
    public OptionalInt getMaxFailedAttempts() {
        return OptionalInt.empty();
    }

    /**
     * Returns the list as stored, which is null if nothing set it, for example after the no-args
     * constructor.
     */
    public List<UsernameTransformer> getUsernameTransformers() {
        return usernameTransformers;
    }
}
