/*
 * Holds the new email address sent in a request body, with Lombok-generated accessors and
 * constructors.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to change the user email address.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public final class EmailChangeRequest {

    @NotNull
    @Schema(description = "The user's new email address.")
    private String newEmail;

}
