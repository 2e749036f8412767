package com.taldezo.iam.oauth2.infrastructure.discovery;

/**
 * Thrown to indicate an issue when requesting the discovery URL of an OpenID Connect Identity Provider.
 *
 */
public class OpenIDConnectProviderMetadataRequestException extends Exception {

    /**
     * The message is always the same, so the failure details come only from the cause.
     */
    public OpenIDConnectProviderMetadataRequestException(Throwable cause) {
        super("Error occurred while requesting discovery URL.", cause);
    }
}
