/*
 * Describes one OAuth 2.0 session for output: its client ID, its custom attributes and when
 * consent was given.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.Map;

@Data
@NoArgsConstructor
@JsonTypeName("oauth2-session")
public final class OAuth2SessionData {

    /**
     * Unlike the attribute DTOs, this map has no any-getter, so it serializes as a nested
     * customAttributes object.
     */
    @Schema(description = "All custom attributes of an OAuth 2.0 session.")
    private Map<String, String> customAttributes;

    @Schema(description = "The OAuth 2.0 client ID.")
    private String clientId;

    @Schema(description = "The timestamp of the end of the flow where the user gave (explicitly or implicitly in case of disabled consent screen) their consent to this authorization.")
    private Instant consentTimestamp;

    /**
     * The schema text says this holds the same timestamp as consentTimestamp, but nothing here
     * copies one into the other, so whoever fills this object must set both.
     */
    @Deprecated(forRemoval = true)
    @Schema(description = "Please use the value of 'consentTimestamp' instead (which holds the same timestamp). "
            + "This parameter will be removed with IAM 9.0."
            + "The timestamp of the end of the flow where the user gave (explicitly or implicitly in case of disabled consent screen) their consent to this authorization.",
            deprecated = true)
    private Instant authenticationTimestamp;
}
