/*
 * Declares a field-less configuration type that registers the OAuth 2.0/OIDC identity propagator
 * as a plugin, gated to the OAuthServer module affiliation by its license annotation; it carries
 * no settings of its own.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * With no fields, the Lombok builder can only produce an empty instance, the same as the
 * no-argument constructor gives.
 */
@Builder
@NoArgsConstructor
@Plugin(
    displayName = "OAuth 2.0/OIDC ID Propagator",
    description = "If the current flow was started using OAuth 2.0 Authorization Code Grant / OpenID Connect Authorization Code Flow, this identity propagator finishes "
    + "the handshake by issuing the target URI pointing to the client with the authorization response (either containing the authorization code or an error)."
    + "<br>This target URI to the client will be propagated in a header named \"X-Forward-URL\" and the browser should always be redirected to this URI.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2IdentityPropagatorConfig implements IdentityPropagationConfig {
}
