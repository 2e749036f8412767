package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.net.URI;
import java.util.Optional;

/**
 * Implementation of the post-logout redirect URI to the IAM agent of the SPA. The calculated URI is <code>
 * &lt;postLogoutRedirectUrl&gt;/ui/app/auth/logout/resume </code>.
 */
@Plugin(displayName = OAuth2SpaPostLogoutRedirectUriConfig.POST_LOGOUT_REDIRECT_URL_DISPLAY_NAME,
        description = "<p>Redirect URI to the IAM SPA endpoint after an RP-initiated logout at the AS.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class OAuth2SpaPostLogoutRedirectUriConfig implements OAuth2PostLogoutRedirectUriConfig {

    private static final String RESUME_PATH = "/ui/app/auth/logout/resume";

    /**
     * Also used as the plugin display name, so it must remain a compile-time constant.
     */
    protected static final String POST_LOGOUT_REDIRECT_URL_DISPLAY_NAME = "Post Logout Redirect Base URL";
    /**
     * Must match the name of the field postLogoutRedirectBaseUrl.
     */
    protected static final String POST_LOGOUT_REDIRECT_URL_PROPERTY = "postLogoutRedirectBaseUrl";

    @StringProperty(displayName = POST_LOGOUT_REDIRECT_URL_DISPLAY_NAME,
            description = "<p>The external base URL of the IAM instance that initiated the logout on the AS should redirect <br>"
                    + "after a logout has been performed. This URL <b>must</b> previously have been registered "
                    + "with the AS.</p>",
            optional = false)
    private String postLogoutRedirectBaseUrl;


    /**
     * Redirect URI to return to the IAM OIDC agent on the SPA after a logout has been performed at the AS.
     * <p>
     * This URI is used to navigate the browser of the user back to the IAM SPA application to resume the logout flow.
     *
     * @return the servlet URI, to redirect back to after a logout
     */
    @Override
    public Optional<URI> getUri() {
        return Optional.of(URI.create(postLogoutRedirectBaseUrl + RESUME_PATH));
    }
}
