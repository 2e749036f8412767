/*
 * Runs an on-behalf login and may return a forward URI.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import java.net.URI;
import java.util.Optional;

public interface OnBehalfLoginSteps {
    Optional<URI> performOnBehalfLogin();
}
