/*
 * Models a token introspection response body for the API docs, with field names and descriptions
 * following the OAuth 2.0 introspection claims. Jackson writes active first and renames clientId
 * and tokenType to snake_case. Fields tagged x-internal carry that extension in the generated
 * OpenAPI schema.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.documentation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@NoArgsConstructor
@JsonPropertyOrder("active") // active should be the first field in the response body
public final class OAuth2TokenIntrospectionResponseData {

    @NotNull
    @Schema(description = "Indicates whether or not the presented token is currently active.")
    private boolean active;

    @Schema(description = "Space-separated list of scopes associated with this token.")
    private String scope;

    /**
     * Only the JSON name becomes client_id; the Lombok getter and setter still use clientId.
     */
    @JsonProperty("client_id")
    @Schema(description = "Client identifier for the OAuth 2.0 client that requested this token.")
    private String clientId;

    @Schema(description = "Subject of the token, usually a machine-readable identifier of the resource owner who authorized this token.")
    private String sub;

    /**
     * Tagged x-internal in the generated schema, as are tokenType, nbf, aud, iss and jti.
     */
    @Schema(
        description = "Human-readable identifier for the resource owner who authorized this token.",
        extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
    )
    private String username;

    @Schema(
        description = "Type of the token as defined in Section 5.1 of OAuth 2.0 [RFC6749].",
        extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
    )
    @JsonProperty("token_type")
    private String tokenType;

    /**
     * A boxed Long, unlike active, so this claim can stay null when no expiry is set.
     */
    @Schema(description = "Timestamp, measured in the number of seconds since January 1 1970 UTC, indicating when this token will expire.")
    private Long exp;

    @Schema(description = "Timestamp, measured in the number of seconds since January 1 1970 UTC, indicating when this token was originally issued.")
    private Long iat;

    @Schema(
        description = "Timestamp, measured in the number of seconds since January 1 1970 UTC, indicating when this token is not to be used before.",
        extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
    )
    private Long nbf;

    @Schema(
        description = "Service-specific identifier or list of identifiers representing the intended audience for this token.",
        extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
    )
    private String aud;

    @Schema(
        description = "The issuer of this token.",
        extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
    )
    private String iss;

    @Schema(
        description = "The identifier for the token.",
        extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")})
    )
    private String jti;

    /**
     * Holds confirmation members as string pairs, for example a certificate thumbprint under the
     * key x5t#S256. Nested or non-string values cannot be stored in this map.
     */
    @Schema(description = "The JWT confirmation method. Used with certificate-bound access tokens.")
    private Map<String, String> cnf;

}
