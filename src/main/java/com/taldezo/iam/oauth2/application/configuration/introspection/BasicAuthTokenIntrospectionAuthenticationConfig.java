package com.taldezo.iam.oauth2.application.configuration.introspection;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;

import lombok.Value;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Subtype interface describing basic authentication for token introspection settings.
 */
public interface BasicAuthTokenIntrospectionAuthenticationConfig {

    /**
     * Charset held alongside the username and password combinations of these Basic authentication
     * settings.
     */
    Charset getCharset();

    List<UsernamePasswordCombination> getUsernamePasswordCombinations();

    ClientAuthenticationMethod clientAuthenticationMethod();

    /**
     * A combination of username and password used to authenticate OP clients for token introspection.
     */
    @Value
    class UsernamePasswordCombination {

        private String username;
        private String password;

    }
}
