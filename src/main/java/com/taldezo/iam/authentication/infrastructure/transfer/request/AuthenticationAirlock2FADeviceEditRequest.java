/*
 * Carries the new display name for a device edit request.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * DTO (data transfer object) of an AuthenticationAirlock2FADeviceEditRequest.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class AuthenticationAirlock2FADeviceEditRequest {

    @NotNull
    @Size(min = 1, max = 50)
    @Schema(description = "The new display name of the device. <p>A valid display name is a (non-whitespace) string " +
            "with maximum 50 characters, where a character can be " +
            "<ul> " +
            "<li>a white space</li> " +
            "<li>any case-sensitive Unicode letter (Unicode L character class)</li> " +
            "<li>any number</li> " +
            "<li>or any characters = - + / . ( )</li> " +
            "</ul> " +
            "In a transition phase, display names that conform to the definition below are also accepted, but " +
            "characters that do not match the more strict definition above, will be sanitized. " +
                "<ul> " +
                "<li>a white space</li> " +
                "<li>any case-sensitive Unicode letter (Unicode L character class)</li> " +
                "<li>any Unicode punctuation (Unicode P character class)</li> " +
                "<li>any number</li> " +
                "<li>or any characters = @ # $ +</li> " +
                "</ul> " +
            "</p>", minLength = 1, maxLength = 50)
    String displayName;

}
