/*
 * Carries an IAK string to be verified. Lombok getters, setters and a no-argument constructor let
 * it be created empty and then filled field by field.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class AuthenticationCheckIakRequest {

    /**
     * Must be non-null and 1 to 500 characters long.
     */
    @NotNull
    @Size(min = 1, max = 500)
    @Schema(description = "The IAK to be verified.", minLength = 1, maxLength = 500)
    String iak;

}
