/*
 * Response payload carrying a token's usage statistics: first and most recent use and a use count.
 * Lombok @Data generates accessors, equals, hashCode and toString, and @JsonTypeName ties the
 * class to the constant below for Jackson.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.Date;

/**
 * Usage statistics for a Token.
 */
@Data
@JsonTypeName(value = TokenUsageData.TOKEN_USAGE_TYPE)
public class TokenUsageData {

    public static final String TOKEN_USAGE_TYPE = "user.token.usage";

    @Schema(description = "The date when the token first was used.")
    private Date firstUsageDate;

    @Schema(description = "The date when the token was last used.")
    private Date mostRecentUsageDate;

    /**
     * As a primitive int this reads 0 when never set, not null.
     */
    @Schema(description = "The number of total usages of the token.")
    private int totalUsages;

    public TokenUsageData() {
    }
}
