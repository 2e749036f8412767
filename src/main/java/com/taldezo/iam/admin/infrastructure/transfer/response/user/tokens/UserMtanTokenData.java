/*
 * Response payload for an mTAN token, holding its phone number, label, active flag, optional usage
 * statistics and a three-state flash setting.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonTypeName(UserMtanTokenData.MTAN_TOKEN_TYPE)
@NoArgsConstructor
public class UserMtanTokenData {
    public static final String MTAN_TOKEN_TYPE = "user.token.mtan";

    @Schema(description = "The phone number associated with an mTAN token.")
    private String phoneNumber;

    @Schema(description = "The label associated with an mTAN token. Can be used to distinguish multiple mTAN tokens of a user, for example by using \"Private\" or \"Work\".")
    private String label;

    /**
     * Primitive boolean, so an unset value reads as false, which means the token is inactive.
     */
    @Schema(description = "Determines whether an mTAN token is active, i.e. can be used for authentication.")
    private boolean active;

    @Schema(description = "Contains the token's usage statistics if available.")
    @Nullable
    private TokenUsageData tokenUsage;

    /**
     * The boxed Boolean gives three states: true, false, or null when the token keeps its default
     * behavior.
     */
    @Schema(description = "True if the token uses flash, false if the token does not use flash. Not defined if the token uses its default behavior.")
    @Nullable
    private Boolean flash;

}
