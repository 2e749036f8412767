/*
 * Looks up the authenticator model name registered for a model id.
 */
package com.taldezo.iam.factor.domain.model.fido;

import java.util.Optional;

public interface FidoAuthenticatorMetadataRegistry {

  Optional<FidoAuthenticatorModel> findModelById(FidoAuthenticatorModelId aaguid);
}
