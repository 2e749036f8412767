/*
 * Checks whether a provider's token endpoint accepts a client authentication method this code can
 * use, given which method, if any, is configured locally. validate passes when the metadata omits
 * the list, and fails when no listed method is among the three accepted ones. It also fails when
 * private_key_jwt is the only accepted method offered but the configured method is not
 * private_key_jwt. The configured method is fixed at construction and is read only by that last
 * check.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import static com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibilityResult.SUCCESS;
import static com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibilityResult.withIncompatibility;

public final class OpenIDConnectConfigurationTokenEndpointAuthMethods implements OpenIDConnectConfiguration
{
    static final String TOKEN_ENDPOINT_AUTH_METHODS_CONFIGURATION_NAME = "token endpoint auth methods";

    private static final Set<ClientAuthenticationMethod> COMPATIBLE_TOKEN_ENDPOINT_CLIENT_AUTH_METHODS =
            ImmutableSet.of(
                    ClientAuthenticationMethod.CLIENT_SECRET_BASIC,
                    ClientAuthenticationMethod.CLIENT_SECRET_POST,
                    ClientAuthenticationMethod.PRIVATE_KEY_JWT);

    /**
     * Empty means no local method is configured, which the final check counts as not
     * private_key_jwt.
     */
    private final Optional<com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod> configuredAuthMethod;

    public OpenIDConnectConfigurationTokenEndpointAuthMethods(
            Optional<com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod> configuredAuthMethod)
    {
        this.configuredAuthMethod = configuredAuthMethod;
    }

    /**
     * With no configured method, any provider whose only accepted method is private_key_jwt is
     * reported incompatible.
     */
    public OpenIDConnectConfigurationTokenEndpointAuthMethods()
    {
        this.configuredAuthMethod = Optional.empty();
    }

    @Override
    public String getName()
    {
        return TOKEN_ENDPOINT_AUTH_METHODS_CONFIGURATION_NAME;
    }

    @Override
    public OpenIDConnectCompatibilityResult validate(OIDCProviderMetadata providerMetadata)
    {
        List<ClientAuthenticationMethod> authMethods = providerMetadata.getTokenEndpointAuthMethods();
        if (authMethods == null)
        {
            // When omitted, the provider supports client_secret_basic only, which is compatible.
            return SUCCESS;
        }

        // Only membership matters, because the hash set drops the order and any duplicates in the
        // provider's list.
        Set<ClientAuthenticationMethod> intersection = Sets.intersection(
                COMPATIBLE_TOKEN_ENDPOINT_CLIENT_AUTH_METHODS,
                Sets.newHashSet(authMethods));

        // A non-null but empty list also lands here, and its found values then print as a dash.
        if (intersection.isEmpty())
        {
            return withIncompatibility(new OpenIDConnectIncompatibilityNoneFoundValuesSupported<>(
                    this,
                    COMPATIBLE_TOKEN_ENDPOINT_CLIENT_AUTH_METHODS,
                    authMethods));
        }

        // This runs only once the intersection is known to be non-empty. For example, a list of
        // private_key_jwt and tls_client_auth leaves just private_key_jwt, so this fails unless
        // private_key_jwt is configured. Adding client_secret_post to that list makes the size
        // two, and the check passes.
        if (onlyPrivateKeyJwtCompatibleButNoIamConfigIsPresent(intersection))
        {
            return withIncompatibility(new
                    OpenIDConnectIncompatibilityMissingPrivateKeyClientAuthIamConfiguration(this));
        }

        return SUCCESS;
    }

    private boolean onlyPrivateKeyJwtCompatibleButNoIamConfigIsPresent(Set<ClientAuthenticationMethod> intersection)
    {
        boolean onlyPrivateKeyJwtCompatible = intersection.size() == 1 &&
                intersection.contains(ClientAuthenticationMethod.PRIVATE_KEY_JWT);
        boolean configuredAuthMethodIsNotPrivateKeyJwt = configuredAuthMethod.isEmpty() || !configuredAuthMethod.get()
                .equals(KnownClientAuthenticationMethod.PRIVATE_KEY_JWT);

        return onlyPrivateKeyJwtCompatible && configuredAuthMethodIsNotPrivateKeyJwt;
    }
}
