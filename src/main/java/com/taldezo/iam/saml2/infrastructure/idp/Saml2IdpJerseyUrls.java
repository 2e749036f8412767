/*
 * Lists the relative paths of the IdP's SAML REST endpoints; uri() returns them relative,
 * uriWithLeadingSlash() root-relative.
 */
package com.taldezo.iam.saml2.infrastructure.idp;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import java.net.URI;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum Saml2IdpJerseyUrls {

    SSO_URI("saml2/idp/sso"),
    SSO_CONTINUE_URI("saml2/idp/sso/continue"),
    SLO_URI("saml2/idp/slo"),
    SLO_RESUME_URI("saml2/idp/slo/resume"),
    SLO_INIT_URI("saml2/idp/slo/init"),
    ARTIFACT_RESOLUTION_URI("saml2/idp/resolve-artifact");

    private final String path;

    public URI uri() {
        return URI.create(path);
    }

    public URI uriWithLeadingSlash() {
        // For example, SLO_RESUME_URI gives "/saml2/idp/slo/resume" here, whereas uri() gives
        // "saml2/idp/slo/resume".
        return URI.create("/" + path);
    }
}
