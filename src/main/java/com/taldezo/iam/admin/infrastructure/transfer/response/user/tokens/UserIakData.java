/*
 * Response payload for an mTAN IAK letter, reporting whether it was ordered and, optionally, when
 * it was generated and delivered.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonTypeName(UserIakData.MTAN_IAK_TYPE)
@NoArgsConstructor
public class UserIakData {
    public static final String MTAN_IAK_TYPE = "user.token.mtan.iak";
    /**
     * The primitive boolean defaults to false and can never be null, so the NotNull check on it
     * always passes.
     */
    @Schema(description = "True if the IAK letter was ordered, false otherwise.")
    @NotNull
    private boolean ordered;

    @Schema(description = "The letter's generation date.")
    @Nullable
    private Date generationDate;

    @Schema(description = "The letter's delivery date.")
    @Nullable
    private Date deliveryDate;

}
