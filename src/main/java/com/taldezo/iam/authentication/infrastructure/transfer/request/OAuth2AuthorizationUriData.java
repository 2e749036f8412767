/*
 * Immutable value holding the authorization-server URI a client must open; instances are built
 * through the Lombok builder, and @Data adds only a getter for the final field.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
@JsonTypeName(OAuth2AuthorizationUriData.OAUTH2_AUTH_URI_TYPE)
public final class OAuth2AuthorizationUriData {

    /**
     * This is the name Jackson writes as the type id when the class is serialized under
     * polymorphic type handling.
     */
    public static final String OAUTH2_AUTH_URI_TYPE = "authentication.oauth2.client.authorization-request-uri";

    @NonNull
    @Schema(description = "URI on the OAuth2.0 Authorization Server the client needs to navigate to in order to complete the auth flow.")
    private final String authorizationRequestUri;

}
