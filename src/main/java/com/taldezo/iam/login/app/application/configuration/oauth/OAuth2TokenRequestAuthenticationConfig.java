/*
 * Plugin configuration for authenticating single requests with an OAuth 2.0 access token. It holds
 * the required Authorization Server reference and the scopes-as-roles switch. It passes the user
 * store, static roles and role blocklist on to the base request-authentication config, and fixes
 * username transformers to none.
 */
package com.taldezo.iam.login.app.application.configuration.oauth;

import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForLoginapp;
import com.taldezo.iam.common.application.configuration.credential.BaseRequestAuthenticationConfig;
import com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = "OAuth 2.0 Token Request Authentication",
    description = "Extracts an OAuth 2.0 access token (bearer token) from a request to authenticate single requests.")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Advanced Settings"})
@NoArgsConstructor
public final class OAuth2TokenRequestAuthenticationConfig
    extends BaseRequestAuthenticationConfig
    implements RequestAuthenticationConfigForLoginapp {

    @PluginProperty(
        displayName = "Authorization Server ID",
        description = "<p>The unique identifier of the OAuth 2.0 Authorization Server.</p>"
            + "<p>This must reference an Authorization Server in the top-level OAuth 2.0 Settings of the Loginapp.</p>",
        optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OAuth2ASIdentifierConfig authorizationServerId;

    // The defaultValue of true applies to the plugin property; the builder passes whatever boolean
    // it is given, which is false if left unset.
    @BooleanProperty(
        optional = true,
        defaultValue = "true",
        description = "If enabled, the scopes from the Access Token are added as roles to the authenticated user.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean addScopesAsRoles;

    // This field is kept empty and final; the getter below does not read it.
    private final List<UsernameTransformer> usernameTransformers = Collections.emptyList();

    @Builder
    private OAuth2TokenRequestAuthenticationConfig(
        UserStoreProvider userStore,
        List<String> staticRoles,
        List<String> rolesBlocklist,
        OAuth2ASIdentifierConfig authorizationServerId,
        boolean addScopesAsRoles) {

        // The second base-class argument is always an empty list; no builder parameter feeds it.
        super(userStore, Collections.emptyList(), staticRoles, rolesBlocklist);
        this.authorizationServerId = authorizationServerId;
        this.addScopesAsRoles = addScopesAsRoles;
    }

    public AuthorizationServerId getAuthorizationServerId() {
        // Builds a new AuthorizationServerId from the configured identifier string on each call.
        return AuthorizationServerId.authorizationServerId(authorizationServerId.getIdentifier());
    }

    public boolean isAddScopesAsRoles() {
        return addScopesAsRoles;
    }

    // Returns Collections.emptyList() directly rather than reading the field; both are empty, so
    // no transformers are ever reported.
    public List<UsernameTransformer> getUsernameTransformers() {
        return Collections.emptyList();
    }
}
