package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unlike the OTP request, message is required and must be 1 to 160 characters, with no template
 * fallback. Originator stays optional and is capped at 16 characters whether it is numeric or
 * alphanumeric. A null isFlash defers to the token's configuration.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MtanTokenSendSmsRequest implements MtanSendRequest {
    /**
     * The originator of the message. The limitations regarding length are:
     * <ul>
     *     <li>For alphanumeric originators, the maximal length is 11.</li>
     *     <li>For numeric originators, the maximal length is 16.</li>
     * </ul>
     */
    @Nullable
    @Size(min = 1, max = 16)
    @Schema(description =
            "The originator of the message. If the originator is pre-configured, this value must not be set." +
                    " Otherwise, the client can choose the originator. The limitations regarding length are: <ul> <li>" +
                    "For alphanumeric originators, the maximal length is 11.</li> <li>" +
                    "For numeric originators, the maximal length is 16.</li> </ul>",
            minLength = 1, maxLength = 16)
    private String originator;

    /**
     * The message itself.
     */
    @NotNull
    @Size(min = 1, max = 160)
    @Schema(description = "The message itself.", minLength = 1, maxLength = 160)
    private String message;

    /**
     * Flash preferences of the message. If null, the token's configuration is used.
     */
    @Nullable
    @Schema(description = "Whether or not to use a flash message. If not set, the token's configuration is used.")
    private Boolean isFlash;
}
