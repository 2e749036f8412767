/*
 * Checks only that provider metadata names a token endpoint URI. Any non-null URI passes without
 * further inspection, and a null one yields a missing-configuration incompatibility labelled with
 * this checker's name.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;

import static com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibilityResult.SUCCESS;
import static com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibilityResult.withIncompatibility;

public final class OpenIDConnectConfigurationTokenEndpointURI implements OpenIDConnectConfiguration
{
    static final String TOKEN_ENDPOINT_URI_CONFIGURATION_NAME = "token endpoint uri";

    @Override
    public String getName()
    {
        return TOKEN_ENDPOINT_URI_CONFIGURATION_NAME;
    }

    @Override
    public OpenIDConnectCompatibilityResult validate(OIDCProviderMetadata providerMetadata)
    {
        URI tokenEndpointURI = providerMetadata.getTokenEndpointURI();

        // The URI's scheme, host and reachability are not examined here.
        if (tokenEndpointURI == null)
        {
            return withIncompatibility(new OpenIDConnectIncompatibilityMissingConfiguration(this));
        }

        return SUCCESS;
    }
}
