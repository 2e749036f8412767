/*
 * Removes a user's OAuth 2.0 tokens after a password change by passing the user id to each
 * configured authorization server, in list order.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(
        description = "Configures the cleanup of OAuth 2.0 tokens after credential generation.",
        displayName = "OAuth 2.0 Token Cleanup"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class OAuth2TokenCleanup implements TokenCleanup {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenCleanup.class);

    @PluginListProperty(
            description = "A list of OAuth 2.0 Authorization Server Identifiers, for which to clean up tokens.",
            optional = true)
    @Singular
    private List<OAuth2AuthorizationServer> authorizationServers;

    @Override
    public void handlePasswordChange(UserId uid) {
        // An exception from one server stops the loop, so the servers after it are not cleaned up.
        authorizationServers.forEach(s -> s.cleanupForUser(uid));
    }
}
