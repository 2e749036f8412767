/*
 * Holds the device identifiers submitted to bind a recovery flow.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Airlock2FARecoveryFlowBindingRequest {

    /**
     * The list must be present but may be empty. Each element is checked for 1 to 100 characters
     * because the constraint sits on the type argument.
     */
    @NotNull
    @ArraySchema(arraySchema = @Schema(description = "Identifiers of the devices to be recovered. Exactly one of the identifiers should correspond to a device of the current user."))
    List<@Size(min = 1, max = 100) String> deviceIds;
}
