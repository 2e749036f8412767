/*
 * Request body for renaming a Cronto device, holding only the label, which must be present and
 * must pass the pattern check.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.cronto;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeName(CrontoDeviceDataUpdateRequest.MY_CRONTO_TOKEN_DEVICE_UPDATE_TYPE)
public class CrontoDeviceDataUpdateRequest {
    public static final String MY_CRONTO_TOKEN_DEVICE_UPDATE_TYPE = "my.token.cronto.device.update";

    /**
     * The lookahead rejects a label made only of characters other than letters and digits, so "
     * " fails while "My phone" passes; an empty label fails the trailing .+ as well.
     */
    @NotNull
    @Pattern(regexp = "^(?![^\\p{L}\\d-_]*$).+$")
    @Schema(description = "The name of the new Cronto device, consisting of letters, digits, _, - and spaces.")
    private String label;
}
