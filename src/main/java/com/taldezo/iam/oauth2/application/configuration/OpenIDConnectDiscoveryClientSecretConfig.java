/*
 * Picks one client secret method from an OpenID Provider's discovery metadata when it is
 * constructed, then adds the client credentials to an outgoing token request in that form. The
 * caller creates it from OIDCProviderMetadata and then calls putClientSecretInRequestData with
 * mutable parameter and header lists that it sends afterwards. clientAuthenticationMethod reports
 * the chosen method.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.service.OAuth2BasicAuthHeaderUtils;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Client secret authentication at the token endpoint of an OpenID Provider chosen from its
 * discovery data: client_secret_basic when the provider supports it (or names no method), else
 * client_secret_post.
 */
public final class OpenIDConnectDiscoveryClientSecretConfig implements OAuth2TokenRequestClientSecretProcessor {

    /**
     * Fixed at construction, and always one of the two client secret methods from
     * KnownClientAuthenticationMethod.
     */
    private final ClientAuthenticationMethod method;

    public OpenIDConnectDiscoveryClientSecretConfig(OIDCProviderMetadata metadata) {
        // Without token_endpoint_auth_methods_supported, client_secret_basic is the default of
        // the OpenID Connect Discovery specification.
        List<com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod> supported = metadata.getTokenEndpointAuthMethods();
        // Post is chosen only when the provider lists methods, leaves out client_secret_basic and
        // includes client_secret_post. For example, [client_secret_post, private_key_jwt] gives
        // post, [client_secret_basic, client_secret_post] gives basic, and [private_key_jwt] alone
        // falls back to basic.
        boolean postOnly = supported != null
                && !supported.contains(com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                && supported.contains(com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod.CLIENT_SECRET_POST);
        this.method = postOnly ? KnownClientAuthenticationMethod.POST_PARAMETERS_CLIENT_SECRET
                : KnownClientAuthenticationMethod.BASIC_AUTH_CLIENT_SECRET;
    }

    @Override
    public void putClientSecretInRequestData(URI tokenEndpoint, List<HttpRequestParameter> parameters,
            List<HttpRequestHeader> headers, OAuth2ClientSideCredentials clientCredentials) {
        String clientId = clientCredentials.clientId().id();
        // A missing secret throws ViolationException before either list is changed, so a failed
        // call leaves the request data untouched.
        String clientSecret = clientCredentials.clientSecret().orElseThrow(() -> new ViolationException("Missing client secret in config"));
        if (method == KnownClientAuthenticationMethod.POST_PARAMETERS_CLIENT_SECRET) {
            // client_secret_post: both values go into the form parameters under the names
            // OAuth2Param defines, and no Authorization header is added.
            parameters.add(HttpRequestParameter.httpRequestParameter(OAuth2Param.CLIENT_ID.getParameterName(), clientId));
            parameters.add(HttpRequestParameter.httpRequestParameter(OAuth2Param.CLIENT_SECRET.getParameterName(), clientSecret));
        } else {
            // client_secret_basic: a single Authorization header is built from the ID and the
            // secret using UTF-8, and neither value is added as a parameter.
            headers.add(HttpRequestHeader.httpRequestHeader("Authorization",
                    OAuth2BasicAuthHeaderUtils.oauth2BasicAuthHeader(clientId, clientSecret, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public ClientAuthenticationMethod clientAuthenticationMethod() {
        return method;
    }
}
