/*
 * Reports that metadata lacks a required value. Lombok's @Value supplies the constructor and the
 * getConfiguration accessor the interface requires.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import lombok.Value;

@Value
public class OpenIDConnectIncompatibilityMissingConfiguration implements OpenIDConnectIncompatibility
{
    OpenIDConnectConfiguration configuration;

    @Override
    public String getMessage()
    {
        return "Required configuration '" + configuration.getName() + "' not provided by metadata.";
    }
}
