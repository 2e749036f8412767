/*
 * Binds a hardware-token list reply to four paging numbers and an optional token list, ignoring
 * unknown JSON keys.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAdminUserHardwareTokensResponse {

    /**
     * These int fields are primitives, so an absent key reads as 0 rather than null.
     */
    @JsonProperty("count")
    private int returnedCount;

    @JsonProperty("total")
    private int totalMatches;

    @JsonProperty("limit")
    private int limit;

    @JsonProperty("offset")
    private int offset;

    /**
     * No getter replaces null here, so callers must check for null.
     */
    @Nullable
    @JsonProperty("hwtokens")
    private List<FuturaeHardwareToken> tokens;
}
