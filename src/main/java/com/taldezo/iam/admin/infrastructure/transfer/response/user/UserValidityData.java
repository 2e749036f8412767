/*
 * Response payload describing a user's current validity, enabled flag and optional time window,
 * tagged with a Jackson type name; Lombok generates accessors, equals/hashCode and the no-arg
 * constructor used when building or deserializing it.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The constant is used as the type id so other code can refer to the same string; an annotation
 * argument must be a compile-time constant, which a static final String literal is.
 */
@JsonTypeName(UserValidityData.USER_VALIDITY_TYPE)
@Data
@NoArgsConstructor
public class UserValidityData {
    public static final String USER_VALIDITY_TYPE = "user.validity";

    @Schema(description = "Indicates whether the user is currently valid.")
    private boolean validNow;

    @Schema(description = "Indicates whether the user is enabled.")
    private boolean enabled;

    /**
     * With the no-arg constructor this starts as null until set.
     */
    @Nullable
    @Schema(description = "The time period to which the user's validity is restricted - if not set, the user's validity is not restricted in time.")
    private UserValidityPeriodData period;
}
