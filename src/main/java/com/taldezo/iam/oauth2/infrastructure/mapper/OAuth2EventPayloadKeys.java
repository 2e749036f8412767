/*
 * Holds the string keys under which OAuth2 consent event data is stored in event payload maps.
 */
package com.taldezo.iam.oauth2.infrastructure.mapper;

public final class OAuth2EventPayloadKeys {
    public static final String DATA_ACCEPTED_SCOPES = "acceptedScopes";
    public static final String DATA_DENIED_SCOPES = "deniedScopes";
    public static final String DATA_ALWAYS_GRANTED_SCOPES = "alwaysGrantedScopes";
    public static final String DATA_CLIENT_ID = "clientId";
    public static final String DATA_AUTHORIZATION_SERVER_ID = "authorizationServerId";

    /**
     * The private constructor blocks instantiation, so the class is used only for its constants.
     */
    private OAuth2EventPayloadKeys() {
    }
}
