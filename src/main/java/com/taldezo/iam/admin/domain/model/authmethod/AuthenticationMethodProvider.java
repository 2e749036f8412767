package com.taldezo.iam.admin.domain.model.authmethod;

/**
 * Provides an {@link AuthenticationMethod}.
 */
public interface AuthenticationMethodProvider {

    /**
     * @return the provided {@link AuthenticationMethod}
     */
    AuthenticationMethod getAuthenticationMethod();
}
