package com.taldezo.iam.oauth2.application.service.introspection;

/**
 * Details in the result are empty unless isActive is true.
 */
public interface TokenIntrospectionService {

    /**
     * Retrieve information about a token.
     *
     * @param token the token to get information about
     * @return information about the token
     */
    TokenIntrospectionResult introspect(String token);
}
