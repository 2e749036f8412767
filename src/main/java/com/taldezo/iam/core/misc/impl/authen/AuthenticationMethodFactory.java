/*
 * Maps an identifier string to an AuthenticationMethod. When some KnownAuthenticationMethods
 * constant has that id, the constant named by the same string is returned via valueOf; otherwise
 * the result is a SimpleAuthenticationMethod built with the identifier as both arguments.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;

import java.util.Arrays;

public final class AuthenticationMethodFactory {
    public static AuthenticationMethod authMethodFor(final String authMethodId) {
        if (Arrays.stream(KnownAuthenticationMethods.values())
            .anyMatch(value -> value.getId().equals(authMethodId))) {
            return KnownAuthenticationMethods.valueOf(authMethodId);
        }

        return new SimpleAuthenticationMethod(authMethodId, authMethodId);
    }


    private AuthenticationMethodFactory() {
    }
}
