/*
 * Response payload describing how a user's matrix card is used: the latest delivery date plus an
 * optional nested summary of unanswered challenges. Lombok generates the accessors,
 * equals/hashCode/toString and the no-arg constructor Jackson needs to build instances, and the
 * type constant is the name Jackson writes when it records this class's type.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * Transfer object with information about the usage of the matrix card.
 */
@Data
@NoArgsConstructor
@JsonTypeName(MatrixCardUsageData.TYPE)
public class MatrixCardUsageData {

    public static final String TYPE = "user.token.matrix.usage";

    @Nullable
    @Schema(description = "The date of the latest matrix card delivery.")
    private Date latestDeliveryDate;

    @Nullable
    @Schema(description = "Information about unanswered challenges.")
    private MatrixCardUnansweredChallengesData unansweredChallenges;

    /**
     * Has no all-args constructor, so it is filled through setters; because count is a primitive
     * int, it serializes as 0 when never set.
     */
    @Data
    @NoArgsConstructor
    public static final class MatrixCardUnansweredChallengesData {

        @Schema(description = "The number of unanswered challenges.")
        private int count;

        @Nullable
        @Schema(description = "The last date since a challenge is unanswered.")
        private Date since;
    }
}
