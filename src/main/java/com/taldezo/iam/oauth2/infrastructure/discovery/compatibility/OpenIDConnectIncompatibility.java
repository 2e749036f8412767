/*
 * Contract for one failed check: the checker that failed, plus readable text.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

public interface OpenIDConnectIncompatibility
{
    OpenIDConnectConfiguration getConfiguration();

    String getMessage();
}
