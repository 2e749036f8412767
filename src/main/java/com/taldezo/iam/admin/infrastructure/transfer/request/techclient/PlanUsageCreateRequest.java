/*
 * Request body for creating a plan usage, with a required name limited by length and character set
 * and an optional non-negative rate limit. Both are described for OpenAPI and constrained with
 * Bean Validation annotations.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.techclient;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@JsonTypeName("plan-usage")
public final class PlanUsageCreateRequest {

    public static final String NAME_FIELD = "name";

    @NotNull
    @Size(min = 1, max = 100)
    @Pattern(regexp = "[A-Za-z0-9_-]+")
    @Schema(
            description = "Name of the Plan-Usage. " +
                    "The name must be unique within the subscription and must be between 1 and 100 characters. " +
                    "Valid characters are [A-Za-z0-9_-].",
            minLength = 1,
            maxLength = 100)
    private String name;

    @Min(0)
    @Schema(
            type = "integer",
            minimum = "0",
            description = "Rate limit of the Plan-Usage (requests / second).")
    private Integer rateLimit;

}
