package com.taldezo.iam.oauth2.infrastructure.transfer.documentation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import java.util.Map;

/**
 * This class is only used as a helper to document the object for the Swagger API.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonPropertyOrder({
		"issuer", "authorization_endpoint", "token_endpoint", "jwks_uri",
		"response_types_supported", "subject_types_supported", "id_token_signing_alg_values_supported",
		"registration_endpoint", "scopes_supported", "response_modes_supported", "grant_types_supported",
		"acr_values_supported", "id_token_encryption_alg_values_supported", "id_token_encryption_enc_values_supported",
		"userinfo_signing_alg_values_supported", "userinfo_encryption_alg_values_supported",
		"userinfo_encryption_enc_values_supported", "request_object_signing_alg_values_supported",
		"request_object_encryption_alg_values_supported", "request_object_encryption_enc_values_supported",
		"token_endpoint_auth_methods_supported", "token_endpoint_auth_signing_alg_values_supported",
		"display_values_supported", "claim_types_supported", "claims_supported", "service_documentation",
		"claims_locales_supported", "ui_locales_supported", "claims_parameter_supported",
		"request_parameter_supported", "request_uri_parameter_supported", "require_request_uri_registration",
		"op_policy_uri", "op_tos_uri", "backchannel_logout_supported", "backchannel_logout_session_supported"
})
@Schema(ref = "#/components/schemas/OAuth2DiscoveryAndMetadataResponseOverride")
public class OAuth2DiscoveryAndMetadataEndpointResponseData {

		// @JsonAnyGetter writes each entry of the returned map as its own top-level JSON property
		// beside the declared fields, not nested under an "additionalClaims" key. Declaring this
		// getter by hand keeps Lombok's @Data from generating a plain one without the annotation.
		@JsonAnyGetter
		public Map<String, Object> getAdditionalClaims() {
				// Returns the field itself rather than a copy, so changes made through the result
				// alter this object's extra claims.
				return additionalClaims;
		}

		/**
		 * The OpenID Connect Issuer.
		 */
		@NotNull
		String issuer;

		/**
		 * The OAuth2 Authorization Endpoint.
		 */
		@NotNull
		@JsonProperty("authorization_endpoint")
		String authorizationEndpoint;

		/**
		 * The OAuth2 Token Endpoint.
		 */
		@JsonProperty("token_endpoint")
		String tokenEndpoint;

		/**
		 * The JWK Set Document containing the OpenID Connect Server public keys.
		 */
		@JsonProperty("jwks_uri")
		@NotNull
		String jwksUri;

		/**
		 * The Optional Dynamic Registration Endpoint.
		 */
		@JsonProperty("registration_endpoint")
		String registrationEndpoint;

		/**
		 * The list of scopes supported by this OpenId Connect server.
		 */
		@JsonProperty("scopes_supported")
		String[] scopesSupported;

		/**
		 * A list of supported ways for the RP to request an authentication code.
		 * e.g. [code, id_token, token id_token, code token, code id_token, code token id_token].
		 */
		@NotNull
		@JsonProperty("response_types_supported")
		String[] responseTypesSupported;

		/**
		 * A list of supported ways for the RP to transfer a code with the authorization server.
		 * e.g. [query, fragment form_post query.jwt fragment.jwt form_post.jwt jwt]
		 */
		@JsonProperty("response_modes_supported")
		String[] responseModesSupported;

		/**
		 * A list of supported OAuth2 grant types.
		 * e.g. [authorization_code implicit refresh_token]
		 */
		@JsonProperty("grant_types_supported")
		String[] grantTypesSupported;

		/**
		 * A list of Authentication Context Class References that the server utilizes to indicate the assurance level achieved for an authentication.
		 * e.g. [urn:mace:incommon:iap:silver urn:mace:incommon:iap:bronze].
		 */
		@JsonProperty("acr_values_supported")
		String[] acrValuesSupported;

		/**
		 * Supported subject identifier types, e.g. public or pairwise.
		 */
		@NotNull
		@JsonProperty("subject_types_supported")
		String[] subjectTypesSupported;

		/**
		 * What algorithms are supported to sign the ID Token.
		 */
		@NotNull
		@JsonProperty("id_token_signing_alg_values_supported")
		String[] idTokenSigningAlgValuesSupported;

		/**
		 * What algorithms are supported to encrypt the ID Token.
		 */
		String[] idTokenEncryptionAlgValuesSupported;

		/**
		 * What encryption methods are supported to encrypt the ID Token.
		 */
		String[] idTokenEncryptionEncValuesSupported;

		/**
		 * What algorithms are supported to sign the UserInfo Endpoint response.
		 */
		String[] userinfoSigningAlgValuesSupported;

		/**
		 * What algorithms are supported to encrypt the UserInfo Endpoint response.
		 */
		String[] userinfoEncryptionAlgValuesSupported;

		/**
		 * What encryption methods are supported to encrypt the UserInfo Endpoint response.
		 */
		String[] userinfoEncryptionEncValuesSupported;

		/**
		 * What algorithms are supported to sign the request objects passed to the OP.
		 */
		String[] requestObjectSigningAlgValuesSupported;

		/**
		 * What algorithms are supported to encrypt the request objects passed to the OP.
		 */
		String[] requestObjectEncryptionAlgValuesSupported;

		/**
		 * What encryption methods are supported to encrypt the request objects passed to the OP.
		 */
		String[] requestObjectEncryptionEncValuesSupported;

		/**
		 * A list of Client Authentication methods supported by this Token Endpoint.
		 * e.g. [private_key_jwt client_secret_jwt client_secret_post client_secret_basic none]
		 */
		@JsonProperty("token_endpoint_auth_methods_supported")
		String[] tokenEndpointAuthMethodsSupported;

		/**
		 * Supported signing algorithms for token endpoint authentication.
		 */
		String[] tokenEndpointAuthSigningAlgValuesSupported;

		/**
		 * A list of the display parameter values that the OpenID Provider supports.
		 * These values are described in Section 3.1.2.1 of OpenID Connect Core 1.0 [OpenID.Core].
		 */
		String[] displayValuesSupported;

		/**
		 * A list of the Claim Types that the OpenID Provider supports.
		 * These Claim Types are described in Section 5.6 of OpenID Connect Core 1.0 [OpenID.Core].
		 * Values defined by this specification are normal, aggregated, and distributed.
		 * If omitted, the implementation supports only normal Claims.
		 */
		@JsonProperty("claim_types_supported")
		String[] claimTypesSupported;

		/**
		 * A list of the Claim Names of the Claims that the OpenID Provider MAY be able to supply values for.
		 * Note that for privacy or other reasons, this might not be an exhaustive list.
		 */
		@JsonProperty("claims_supported")
		String[] claimsSupported;

		// This field has no @JsonProperty, so its JSON name comes from the mapper's naming
		// strategy. The "service_documentation" entry in @JsonPropertyOrder only places it if the
		// two names match.
		String serviceDocumentation;

		// This field also has no @JsonProperty, so its ordering under "claims_locales_supported"
		// likewise depends on the mapper's naming strategy producing that name.
		String[] claimsLocalesSupported;

		// The explicit name pins the snake_case key regardless of the mapper's naming strategy,
		// which keeps it matched to the @JsonPropertyOrder entry.
		@JsonProperty("ui_locales_supported")
		String[] uiLocalesSupported;

		// A boxed Boolean lets this flag stay null, meaning unset, which is distinct from an
		// explicit false. The same holds for the other Boolean flags below.
		Boolean claimsParameterSupported;

		/**
		 * True to support setting the 'request' OIDC property
		 */
		Boolean requestParameterSupported;

		/**
		 * True to support request_uri params
		 */
		@JsonProperty("request_uri_parameter_supported")
		Boolean requestUriParameterSupported;

		// This is a nullable flag without @JsonProperty, so both its emitted name and its ordering
		// follow the mapper's naming strategy.
		Boolean requireRequestUriRegistration;

		/**
		 * The policy for using the data.
		 */
		String opPolicyUri;

		/**
		 * The terms of service.
		 */
		String opTosjUri;

		// This is nullable, so null (unset) and false remain distinguishable in the response
		// model.
		@JsonProperty("backchannel_logout_supported")
		Boolean backchannelLogoutSupported;

		// This is nullable like the flag above, and it is placed last among the ordered properties
		// by @JsonPropertyOrder.
		@JsonProperty("backchannel_logout_session_supported")
		Boolean backchannelLogoutSessionSupported;

		/**
		 * Additional claims, serialized as top-level properties.
		 */
		@Schema(description = "Arbitrary additional claims.")
		Map<String, Object> additionalClaims;

}
