/*
 * Reports that private_key_jwt is the only usable token endpoint method but is not configured
 * locally. @Value generates getConfiguration, returning the auth-methods checker type.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import lombok.Value;

@Value
public class OpenIDConnectIncompatibilityMissingPrivateKeyClientAuthIamConfiguration implements OpenIDConnectIncompatibility
{
    OpenIDConnectConfigurationTokenEndpointAuthMethods configuration;

    @Override
    public String getMessage()
    {
        return "The only supported client authentication method returned by the server is private_key_jwt but there " +
                "is no corresponding configuration in IAM.";
    }
}
