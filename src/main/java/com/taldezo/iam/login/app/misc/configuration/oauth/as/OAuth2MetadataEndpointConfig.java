/*
 * Declares the configuration plugin for the OAuth 2.0 Authorization Server Metadata endpoint,
 * which also serves OpenID Connect mode. It holds a single setting that decides what happens when
 * the configured issuer ID does not match the URL under which a request reached the endpoint. The
 * plugin is restricted by license to the OAuthServer module. Lombok generates private fields,
 * getters, a builder and both constructors, so instances can come from the configuration framework
 * or be built in code.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as;

import com.taldezo.iam.oauth2.domain.model.OAuth2IssuerValidationMode;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * The description explains that the standard places the well-known segment right after the host of
 * the issuer ID. IAM instead serves it appended to the AS base path, so a gateway mapping is
 * needed to bridge the two URL forms.
 */
@Plugin(displayName = "OAuth 2.0 Metadata Endpoint",
        description = "<p>" +
                        "Configuration of an endpoint for OAuth 2.0 Authorization Server Metadata. " +
                        "(<a target=\"_blank\" href=\"https://tools.ietf.org/html/rfc8414\">RFC 8414</a>)." +
                        "</p>" +
                        "<p>" +
                        "Note that this endpoint also works for authentication servers in OpenID Connect mode." +
                        "</p>" +
                        "<p>" +
                        "As dictated by RFC 8414, the front-facing URL of this endpoint must be derived from the configured " +
                        "issuer ID. For instance, if the issuer ID is " +
                        "\"https://example.com/auth/rest/oauth2/authorization-servers/main-as\", the " +
                        "front-facing URL of this endpoint must be " +
                        "\"<tt>https://example.com/.well-known/oauth-authorization-server/auth/rest/oauth2/authorization" +
                        "-servers/main-as</tt>\"." +
                        "</p>" +
                        "<p>" +
                        "Note that the well-known URI string \"<tt>.well-known/oauth-authorization-server/</tt>\" is not " +
                        "<i>appended</i> but <i>inserted</i> after the host part of the issuer ID to be compliant. " +
                        "Regardless of this fact, IAM serves this endpoint at a URL where the well-known URI string " +
                        "is appended to the base URL of the AS (e.g., \"<tt>https://example.com/auth/rest/oauth2/authorization" +
                        "-servers/main-as/.well-known/oauth-authorization-server</tt>\"). In order to fully meet the specification, " +
                        "an Airlock Gateway (WAF) mapping should be used to map the compliant URL to the one used by IAM." +
                        "</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2MetadataEndpointConfig {

    // Optional and defaults to FAIL, so unless another mode is picked, a mismatch between issuer
    // ID and front-facing URL yields a server error. Ignore answers with metadata silently, and
    // Log Only warns but still answers with metadata.
    @EnumProperty(description = "<p>Defines how IAM should behave when a mismatch is detected at runtime between " +
                                "the configured issuer ID and the front-facing URL of the request to this endpoint." +
                                "</p>" +
                                "<p>Available options:" +
                                "<ul>" +
                                "<li>Ignore: Ignore a mismatch and respond with metadata</li>" +
                                "<li>Log Only: Log a warning and respond with metadata when there is a mismatch</li>" +
                                "<li>Fail: Respond with a server error when there is a mismatch</li>" +
                                "</ul>" +
                                "</p>",
                  optional = true,
                  defaultValue = "FAIL")
    OAuth2IssuerValidationMode issuerValidationMode;

}
