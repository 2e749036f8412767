/*
 * Carries the JSON body for creating a technical client, with Bean Validation constraints on each
 * field and OpenAPI schema metadata for the docs. Lombok generates accessors, equals/hashCode and
 * both constructors, so Jackson can build it through the no-args constructor and setters.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.techclient;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@JsonTypeName("tech-client")
public class PlainTechClientCreateRequest {

    @NotNull
    @Size(min = 1, max = 100)
    @Schema(
            description =
                    "Human-readable name of the technical client. The name does not have to be unique and must be "
                            + "between 1 and 100 characters.",
            minLength = 1,
            maxLength = 100)
    private String displayName;

    @Nullable
    @Size(min = 1, max = 100)
    @Schema(
            description = "Description of the technical client. If present, must be between 1 and 100 characters.",
            minLength = 1,
            maxLength = 100)
    private String description;

    @Nullable
    @Size(min = 1, max = 100)
    @Schema(
            description = "Label of the technical client. If present, must be between 1 and 100 characters.",
            minLength = 1,
            maxLength = 100)
    private String label;

}
