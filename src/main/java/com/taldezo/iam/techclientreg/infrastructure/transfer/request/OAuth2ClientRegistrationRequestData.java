/*
 * Mutable transfer object for the fields of an OAuth 2.0 dynamic client registration request.
 * Snake_case JSON keys are mapped onto camelCase fields through @JsonProperty. Any key that
 * matches no field is kept in a catch-all map. The OpenAPI description of this class is taken from
 * the referenced override component rather than generated from the fields.
 */
package com.taldezo.iam.techclientreg.infrastructure.transfer.request;

import com.taldezo.iam.techclientreg.infrastructure.transfer.response.JwkSetData;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@NoArgsConstructor
@Schema(ref = "#/components/schemas/OAuth2ClientRegistrationRequestDataOverride")
public final class OAuth2ClientRegistrationRequestData {

    @JsonProperty(value = "software_statement")
    String softwareStatement;

    List<String> redirectUris;

    @JsonProperty(value = "token_endpoint_auth_method")
    String tokenEndpointAuthMethod;

    @JsonProperty(value = "grant_types")
    List<String> grantTypes;

    @JsonProperty(value = "response_types")
    List<String> responseTypes;

    @JsonProperty(value = "client_name")
    String clientName;

    @JsonProperty(value = "client_uri")
    String clientUri;

    @JsonProperty(value = "logo_uri")
    String logoUri;

    String scope;

    List<String> contacts;

    @JsonProperty(value = "tos_uri")
    String tosUri;

    @JsonProperty(value = "policy_uri")
    String policyUri;

    @JsonProperty(value = "jwks_uri")
    String jwksUri;

    @Schema(description = "Client's JSON Web Key Set <a href=\"https://tools.ietf.org/html/rfc7517\">RFC 7517</a>"
            + " document value, which contains the client's public keys. Must be a JSON object containing a valid JWK Set.")
    JwkSetData jwks;

    @JsonProperty(value = "software_id")
    @Schema(description = "Unique identifier assigned by the client developer or software publisher. "
            + "Used by registration endpoints to identify the client software to be dynamically registered.")
    String softwareId;

    @JsonProperty(value = "software_version")
    String softwareVersion;

    /**
     * Jackson puts each unrecognised JSON property here under its own key, and a repeated key
     * overwrites the earlier value. The initializer means a newly constructed instance never has a
     * null map.
     */
    @JsonAnySetter
    Map<String, Object> customProperties = new HashMap<>();

}
