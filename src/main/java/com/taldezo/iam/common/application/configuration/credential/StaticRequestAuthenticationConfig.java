/*
 * Configuration for a request authentication that supplies one fixed username together with
 * configured static roles and a role blocklist. The Lombok builder feeds the constructor, which
 * hands the user store and both role lists to the shared base class and keeps only the username
 * here. getProvidedUsername wraps that stored string on each call.
 */
package com.taldezo.iam.common.application.configuration.credential;

import com.taldezo.iam.common.api.application.configuration.credential.GenericRequestAuthenticationConfig;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Returns static/virtual user for each request. Used for test purposes.
 */
@Plugin(displayName = "Static Request Authentication",
        description = "<p>Provides a static username and roles for the authentee.</p><p><b>Security warning:</b>With this plugin, all requests to the REST API are considered authenticated and authorized accoring to the granted roles. Use this only for testing or in a trusted enviroment.</p>")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = {"Basic Settings"})
@NoArgsConstructor
public final class StaticRequestAuthenticationConfig
        extends BaseRequestAuthenticationConfig
        implements GenericRequestAuthenticationConfig {

    private List<UsernameTransformer> usernameTransformers;

    // Marked mandatory and shown in the "Basic Settings" group, so the configured value is
    // expected to be present.
    @StringProperty(description = "The username to authenticate with.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String username;

    // Because of @Singular, the generated builder offers staticRole(...) and roleForBlocklist(...)
    // to add one entry at a time; a list with no entries added arrives as an empty list.
    @Builder
    public StaticRequestAuthenticationConfig(UserStoreProvider userStore,
            @Singular List<String> staticRoles,
            @Singular("roleForBlocklist") List<String> rolesBlocklist,
            String username) {
        // The second base-class argument is always passed as null by this constructor.
        super(userStore, null, staticRoles, rolesBlocklist);
        this.username = username;
    }

    public ProvidedUsername getProvidedUsername() {
        // Builds a new ProvidedUsername from the stored string on every call; nothing is cached.
        return ProvidedUsername.providedUsernameOf(username);
    }
}
