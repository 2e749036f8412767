/*
 * Keeps a list of authenticator metadata entries and finds a model name by linear search on the
 * model id. The same list comes either from injection or from the Lombok builder, where @Singular
 * adds entries one at a time.
 */
package com.taldezo.iam.factor.domain.model.fido;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.function.BinaryOperator;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

public final class FidoAuthenticatorMetadataRegistryImpl implements FidoAuthenticatorMetadataRegistry {

  private final List<FidoAuthenticatorMetadata> authenticators;

  @Inject
  @Builder
  private FidoAuthenticatorMetadataRegistryImpl(@NonNull @Singular List<FidoAuthenticatorMetadata> authenticators) {
    this.authenticators = authenticators;
  }

  @Override
  public Optional<FidoAuthenticatorModel> findModelById(FidoAuthenticatorModelId aaguid) {
    // Uses equals, which compares both the bytes and the UUID. For entries [A→X, B→Y, A→Z],
    // looking up A gives Z. No match, or an empty list, gives an empty Optional.
    return authenticators.stream()
        .filter(authenticator -> aaguid.equals(authenticator.getAaguid()))
        .reduce(keepLast())
        .map(FidoAuthenticatorMetadata::getModel);
  }

  @Nonnull
  private BinaryOperator<FidoAuthenticatorMetadata> keepLast() {
    return (first, second) -> second; // simply return the last of any duplicates (last wins)
  }
}
