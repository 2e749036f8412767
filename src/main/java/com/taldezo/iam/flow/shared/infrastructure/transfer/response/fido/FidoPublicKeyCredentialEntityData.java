/*
 * Abstract base for FIDO entity response data holding the required display name. Lombok generates
 * a getter, equality based on name, and a constructor for subclasses.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public abstract class FidoPublicKeyCredentialEntityData {

    @NotNull
    @Schema(description = "Human-rememberable name intended for display.")
    private String name;
}
