/*
 * Response payload listing the scopes a client may be granted, for a consent decision made
 * locally. Lombok supplies getters, setters and both a no-args and an all-args constructor. The
 * all-args order follows field order: clientName, then grantableScopes.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(OAuth2LocalConsentAttributeData.OAUTH2_LOCAL_CONSENT_TYPE)
public class OAuth2LocalConsentAttributeData {
    /**
     * Package-private, unlike the type-name constants in the other files, so only this package can
     * refer to it.
     */
    static final String OAUTH2_LOCAL_CONSENT_TYPE = "authentication.oauth2.consent.local";

    @NotNull
    @Schema(description = "The name of the client requesting the authorization.")
    private String clientName;
    @NotNull
    @ArraySchema(arraySchema = @Schema(description = "The scopes that can be granted."))
    private List<ScopeAttributeData> grantableScopes;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ScopeAttributeData {
        @NotNull
        @Schema(description = "The granted scope (technical name).")
        private String scope;
        @Nullable
        @Schema(description = "A human-readable version of this scope.")
        private String translatedScope;
        /**
         * A primitive, so it defaults to false when absent from input or never set.
         */
        @Schema(description = "True if scope was granted in a previous consent.")
        private boolean granted;
        @Nullable
        @Schema(description = "Timestamp of when the scope was granted or denied. If a scope was never granted or denied this field will not be set.")
        private Instant updatedAt;
    }
}
