/*
 * Optional from/until pair that bounds a user's validity, nested inside the user validity
 * response, with Lombok-generated accessors and both an empty and a positional constructor.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonTypeName(UserValidityPeriodData.USER_VALIDITY_PERIOD_TYPE)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserValidityPeriodData {
    public static final String USER_VALIDITY_PERIOD_TYPE = "user.validity-period";

    @Nullable
    @Schema(description = "The date from which the user became or will become valid - if not set, the user has always been valid (optional).")
    private Date from;

    @Nullable
    @Schema(description = "The date until the user will be or has been valid - if not set, the user will always be valid (optional).")
    private Date until;
}
