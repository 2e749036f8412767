/*
 * Request body for adding an mTAN token to a user: a required phone number plus optional flash and
 * label settings. Lombok supplies both constructors, the accessors and a builder, and the Jackson
 * type name marks the payload as the mTAN add request. The `@NotNull` check takes effect only
 * where Bean Validation runs on the request.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@JsonTypeName(MtanTokenAddRequest.MTAN_TOKEN_ADD_TYPE)
public class MtanTokenAddRequest {

    public static final String MTAN_TOKEN_ADD_TYPE = "user.token.mtan.add";

    @NotNull
    @Schema(description = "The phone number of the new mTAN token.")
    private String phoneNumber;

    /**
     * A `Boolean` wrapper rather than `boolean`, so an omitted flag stays null instead of becoming
     * `false`.
     */
    @Nullable
    @Schema(description = "Whether or not the mTAN token should use flash messages. "
                    + "The value is ignored if the token does not support the configuration of flash preferences.")
    private Boolean flash;

    @Nullable
    @Schema(
            description = "The label associated with an mTAN token. "
                    + "Can be used to distinguish multiple mTAN tokens of a user, for example by using "
                    + "\"Private\" or \"Work\". The value is ignored if the token does not support labels.")
    private String label;
}
