/*
 * Models a JWK Set response for the API docs: a required list of keys, each a free-form map whose
 * documented schema comes from a referenced override component.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.documentation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
public class OAuth2JwksResponseData {

    @NotNull
    @Schema(description = "Set of JWKs as defined in <a href=\"https://tools.ietf.org/html/rfc7517\">RFC 7517</a>.")
    private List<OAuth2JwkResponseData> keys;

    @Data
    @NoArgsConstructor
    @Schema(ref = "#/components/schemas/OAuth2JwkResponseDataOverride")
    public static class OAuth2JwkResponseData {

        private Map<String, Object> jwk;

        /**
         * Jackson writes each map entry as a field of the key object itself, so no jwk wrapper
         * appears in the JSON.
         */
        @JsonAnyGetter
        public Map<String, Object> getJwk() {
            return jwk;
        }
    }
}
