/*
 * Contract for checking the credential sent with a token introspection request.
 */
package com.taldezo.iam.oauth2.application.service.introspection;

import jakarta.annotation.Nullable;

public interface TokenIntrospectionAuthService {

    boolean isCredentialValid(@Nullable String credential);
}
