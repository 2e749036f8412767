/*
 * Models a client registration response whose fields Jackson writes under snake_case names, with
 * the translations map flattened into extra top-level properties beside them. Each add method
 * stores one localized value under the key "<property>#<language tag>", URIs as their string form,
 * so output can hold "client_name#de-DE" next to "client_name". The class-level @Schema points the
 * generated OpenAPI description at a separately defined override schema.
 */
package com.taldezo.iam.techclientreg.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(ref = "#/components/schemas/OAuth2ClientRegistrationDataOverride")
public class OAuth2ClientRegistrationData {

    @JsonProperty("tech_client_id")
    private String techClientId;

    /**
     * The only field with a validation constraint; every other field may stay null.
     */
    @NotNull
    @JsonProperty("client_id")
    private String clientId;
    @JsonProperty("client_secret")
    private String clientSecret;
    @JsonProperty("client_secret_expires_at")
    private Long clientSecretExpiresAt;
    @JsonProperty("client_id_issued_at")
    @Schema(description = "Time at which the client id was issued. Defined as seconds since epoch.")
    private Long clientIdIssuedAt;
    @JsonProperty("redirect_uris")
    private List<String> redirectUris;

    @JsonProperty("token_endpoint_auth_method")
    @Schema(description = "Authentication method for the token endpoint.")
    private String tokenEndpointAuthMethod;
    @ArraySchema(arraySchema = @Schema(description = "OAuth 2.0 grant type strings to be used at the token endpoint."))
    @JsonProperty("grant_types")
    private List<String> grantTypes;
    @ArraySchema(arraySchema = @Schema(description = "OAuth 2.0 response type strings to be used at the authorization endpoint."))
    @JsonProperty("response_types")
    private List<String> responseTypes;

    @JsonProperty("client_name")
    private String clientName;

    @JsonProperty("client_uri")
    private String clientUri;

    @JsonProperty("logo_uri")
    private String logoUri;

    private String scope;
    private List<String> contacts;

    @JsonProperty("tos_uri")
    private String tosUri;

    @JsonProperty("policy_uri")
    private String policyUri;

    @JsonProperty("jwks_uri")
    private String jwksUri;

    /**
     * Serialized as "jwks", an object holding a "keys" list of flat key maps.
     */
    private JwkSetData jwks;

    @JsonProperty("software_id")
    private String softwareId;

    @JsonProperty("software_version")
    private String softwareVersion;

    // Localized values keyed as "<property>#<language tag>", serialized as top-level properties.
    private Map<String, String> translations = new HashMap<>();

    /**
     * Replaces the Lombok getter so Jackson emits each translation entry as a sibling property
     * rather than a nested "translations" object.
     */
    @JsonAnyGetter
    public Map<String, String> getTranslations() {
        return translations;
    }

    /**
     * Example: Locale.GERMANY yields the key "client_name#de-DE"; adding the same locale again
     * keeps only the last value.
     */
    public void addClientNameTranslation(Locale locale, String value) {
        translations.put("client_name#" + locale.toLanguageTag(), value);
    }

    /**
     * The URI is stored through toString, so the map holds exactly the text the JSON shows; a null
     * locale or value throws NullPointerException.
     */
    public void addclientUriTranslation(Locale locale, URI value) {
        translations.put("client_uri#" + locale.toLanguageTag(), value.toString());
    }

    public void addtosUriTranslation(Locale locale, URI value) {
        translations.put("tos_uri#" + locale.toLanguageTag(), value.toString());
    }

    public void addPolicyUriTranslation(Locale locale, URI value) {
        translations.put("policy_uri#" + locale.toLanguageTag(), value.toString());
    }

    public void addLogoUriTranslation(Locale locale, URI value) {
        // Keys collide only when both the property prefix and the language tag match.
        translations.put("logo_uri#" + locale.toLanguageTag(), value.toString());
    }
}
