/*
 * Holds the request body: a single required API key of 1 to 1000 characters, checked when the
 * endpoint's @Valid triggers Bean Validation.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ResolveTechClientRequest {

    @NotNull
    @Schema(minLength = 1, maxLength = 1000)
    @Size(min = 1, max = 1000)
    private String apiKey;

}
