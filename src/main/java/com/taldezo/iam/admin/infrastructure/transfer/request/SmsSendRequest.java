/*
 * Describes one text message to send: an optional sender, a target number, the text and a flash
 * flag, all constrained by bean validation annotations. Lombok adds setters for binding and a
 * builder, and the builder relies on the all-args constructor.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonTypeName(SmsSendRequest.SMS_SEND_TYPE)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SmsSendRequest {

    /**
     * Used as the Jackson type name of this class, so it names the class wherever polymorphic type
     * information is written or read.
     */
    public static final String SMS_SEND_TYPE = "sms.send";

    @Schema(
            description =
                    "The originator of the message. If the originator "
                            + "is pre-configured, this value must not be set. "
                            + "Otherwise, the client can choose the originator. "
                            + "The limitations regarding length are: "
                            + "<ul> "
                            + "<li>For alphanumeric originators, "
                            + "the maximal length is 11.</li> "
                            + "<li>For numeric originators, "
                            + "the maximal length is 16.</li> "
                            + "</ul>",
            minLength = 1,
            maxLength = 16)
    @Size(min = 1, max = 16)
    @Nullable
    private String originator;

    /**
     * Only length is checked, so a value such as "+41 79 123" still passes.
     */
    @NotNull
    @Schema(
            description =
                    "The phone number to send the message to. "
                            + "The phone number is expected to be normalized "
                            + "(no characters other than an (optional) "
                            + "leading + followed by numbers). "
                            + "For example: +41791234567 or 0041791234567",
            minLength = 1)
    @Size(min = 1)
    private String phoneNumber;

    @NotNull
    @Schema(description = "The message itself.", minLength = 1)
    @Size(min = 1)
    private String message;

    @NotNull
    @Schema(description = "Whether or not to use a flash message.")
    private Boolean isFlash;
}
