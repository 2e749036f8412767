/*
 * Pairs an authenticator model id with an optional model name. The static factories return an
 * empty Optional whenever the id reports itself empty, so callers only ever get an instance for a
 * non-empty id.
 */
package com.taldezo.iam.factor.domain.model.fido;

import static lombok.AccessLevel.PRIVATE;

import java.util.Optional;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.FieldDefaults;

/**
 * Authenticator information containing the authenticator's Globally Unique ID (GUID) and metadata including the model name.
 *
 * @see FidoAuthenticatorMetadata
 */
@Value
@FieldDefaults(level = PRIVATE)
public class FidoAuthenticatorInfo {

  @NonNull
  FidoAuthenticatorModelId aaguid;
  Optional<FidoAuthenticatorModel> model;

  /**
   * Creates an instance without a model name.
   */
  public static Optional<FidoAuthenticatorInfo> from(FidoAuthenticatorModelId aaguid) {
    if (aaguid.isNotEmpty()) {
      return Optional.of(new FidoAuthenticatorInfo(aaguid, Optional.empty()));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Optional.of throws NullPointerException on a null model, so callers must pass a model or use
   * the other overload.
   */
  public static Optional<FidoAuthenticatorInfo> from(FidoAuthenticatorModelId aaguid, FidoAuthenticatorModel model) {
    if (aaguid.isNotEmpty()) {
      return Optional.of(new FidoAuthenticatorInfo(aaguid, Optional.of(model)));
    } else {
      return Optional.empty();
    }
  }

}
