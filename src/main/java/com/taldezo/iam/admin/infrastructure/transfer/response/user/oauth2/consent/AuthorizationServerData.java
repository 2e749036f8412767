/*
 * Immutable-shaped consent response grouping the client IDs of one authorization server, built
 * through the Lombok builder or the all-args constructor and typed for Jackson by a constant.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.oauth2.consent;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@JsonTypeName(AuthorizationServerData.CONSENT_AUTHORIZATION_SERVER)
@Data
@Builder
@AllArgsConstructor
public final class AuthorizationServerData {
    public static final String CONSENT_AUTHORIZATION_SERVER = "user.oauth2.consent.authorization-server";

    @ArraySchema(arraySchema = @Schema(description = "The client IDs belonging to this resource."))
    private List<String> clientIds;
}
