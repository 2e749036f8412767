/*
 * Request body holding the token used to continue a flow; validation rejects null, empty and
 * whitespace-only values.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class FlowContinueRequest {
  @NotNull @NotBlank private String token;
}
