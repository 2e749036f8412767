/*
 * Lists relative paths of UI routes used by the SAML IdP flow, returned as relative URIs by uri().
 */
package com.taldezo.iam.saml2.infrastructure.idp;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import java.net.URI;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum Saml2IdpSpaUrls {

    UI_AUTH_URI("ui/app/auth/saml2/idp/sso/init"),
    UI_ERROR_URI("ui/app/error/message");

    private final String path;

    public URI uri() {
        return URI.create(path);
    }
}
