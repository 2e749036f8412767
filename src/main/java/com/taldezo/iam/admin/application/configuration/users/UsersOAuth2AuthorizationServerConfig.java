/*
 * Declares a plugin that pairs an OAuth 2.0 authorization server identifier with its session
 * repository. It adds two switches that control when a user's persisted tokens and sessions are
 * deleted after admin actions. The plugin carries a license restriction tied to the OAuthServer
 * module affiliation. Instances come from the Lombok builder or constructors, and each property is
 * exposed only through its getter.
 */
package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * User OAuth 2.0 Authorization Server configuration.
 */
@Plugin(description = "Defines an authorization server with the corresponding session repository.",
        displayName = "Users OAuth 2.0 Authorization Server")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class UsersOAuth2AuthorizationServerConfig {

    /**
     * Required, and names which authorization server the admin actions apply to.
     */
    @PluginProperty(optional = false,
            description = "The authorization server identifier.")
    @Getter
    private OAuth2ASIdentifierConfig authorizationServerIdentifier;

    /**
     * Required; the session repository in which that server's sessions and tokens are kept.
     */
    @PluginProperty(description = "OAuth 2.0 session repository config.", optional = false)
    @Getter
    private OAuth2SessionRepositoryConfig sessionRepository;

    /**
     * The "true" default belongs to the plugin property only. An instance made with the builder or
     * the no-args constructor starts at false unless this is set explicitly.
     */
    @BooleanProperty(defaultValue = "true",
            optional = true,
            description = "<p>Indicates whether all persisted tokens and sessions of the user are deleted on:</p>\n" +
                    "<ul>\n" +
                    "\t<li>Password resets (setting or generating a password by admins)</li>\n" +
                    "\t<li>Password delete (by admins)</li>\n" +
                    "\t<li>Password letter orders (by admins)</li>\n" +
                    "</ul>")
    @Getter
    private boolean deleteTokensOnPasswordChange;

    /**
     * Independent of the password switch, so tokens can be kept when a user is locked yet still
     * dropped on password changes, or the other way round.
     */
    @BooleanProperty(defaultValue = "true",
            optional = true,
            description = "Indicates whether all persisted tokens and sessions of the user are deleted when the user is locked by an admin." +
                    "<p><b>Note:</b> To delete tokens for users locked in the Loginapp, configure the corresponding settings within the Loginapp.</p>")
    @Getter
    private boolean deleteTokensOnUserLocked;

}
