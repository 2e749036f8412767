package com.taldezo.iam.admin.infrastructure.transfer.request.techclient;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * Request for creating an API key.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonTypeName("api-key")
public class ApiKeyCreateRequest {
    /**
     * Description of the API key.
     */
    @Size(min = 1, max = 100)
    @Nullable
    @Schema(description = "Description of the API key.", minLength = 1, maxLength = 100)
    private String description;

    /**
     * The validity start date.
     */
    @Nullable
    @Schema(type = "string", description = "The validity start date.")
    private Date validFrom;

    /**
     * The validity end date.
     */
    @Nullable
    @Schema(type = "string", description = "The validity end date.")
    private Date validTo;

    /**
     * The locking information.
     */
    @Nullable
    @Schema(description = "The lock information.")
    private Boolean locked;
}
