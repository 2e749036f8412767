/*
 * Carries the OTP read from the challenge cryptogram and the new Cronto device's label. The label
 * pattern rejects text made only of characters outside the allowed set, so "  " fails while "a b"
 * passes. Because the dot does not match line breaks, a label containing a newline fails too.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Null and empty fields are left out when this object is serialized to JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@NoArgsConstructor
@AllArgsConstructor
@Data
public class CrontoCompleteDeviceActivationFlowRequest {

    @NotNull
    @Size(min = 1, max = 200)
    @Schema(description = "The OTP obtained by scanning the challenge cryptogram.", minLength = 1, maxLength = 200)
    private String secondOtp;
    /**
     * Rejects labels that contain no letter, digit, '-' or '_'.
     */
    @Pattern(regexp = "^(?![^\\p{L}\\d-_]*$).+$")
    @Size(min = 1, max = 100)
    @NotNull
    @Schema(description = "The name of the new Cronto device, consisting of letters, digits, _, - and spaces.", minLength = 1, maxLength = 100)
    private String label;
}
