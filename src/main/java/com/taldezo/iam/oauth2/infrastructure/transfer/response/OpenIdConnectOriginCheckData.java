/*
 * Answers an origin check with a single allowed flag, tagged with a JSON type name that is held in
 * a constant.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonTypeName(OpenIdConnectOriginCheckData.JSON_TYPE_NAME)
public class OpenIdConnectOriginCheckData {
    /**
     * Package-private, so other classes in this package can reuse the type name.
     */
    static final String JSON_TYPE_NAME = "oidc-origin-check";

    @Schema(description = "Whether the origin is allowed or not for this authorization server.")
    private boolean allowed;
}
