/*
 * Wraps an authorization code string so it can be passed as a typed value, for example to the
 * redirect URI generator; the string is stored as given, without checks.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class OAuth2AuthorizationCode {

    private String authorizationCode;

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2AuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
