/*
 * Immutable pairing of a model id with its model name, used as the entries that the metadata
 * registry searches. Both fields are required, and Lombok's null checks reject null at
 * construction.
 */
package com.taldezo.iam.factor.domain.model.fido;

import static lombok.AccessLevel.PRIVATE;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * Authenticator metadata containing the Authenticator Attestation GUID (AAGUID) and model information.
 */
@Getter
@AllArgsConstructor(access = PRIVATE)
@FieldDefaults(makeFinal = true, level = PRIVATE)
public final class FidoAuthenticatorMetadata {

  @NonNull
  FidoAuthenticatorModelId aaguid;
  @NonNull
  FidoAuthenticatorModel model;

  public static FidoAuthenticatorMetadata authenticatorMetadata(@NonNull FidoAuthenticatorModelId aaguid, @NonNull FidoAuthenticatorModel authenticatorModel) {
    return new FidoAuthenticatorMetadata(aaguid, authenticatorModel);
  }
}
