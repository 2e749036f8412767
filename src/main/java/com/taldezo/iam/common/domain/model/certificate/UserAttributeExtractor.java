/*
 * Reads the provided username from an X.509 certificate, returning empty when it cannot be found.
 */
package com.taldezo.iam.common.domain.model.certificate;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

import java.security.cert.X509Certificate;
import java.util.Optional;

public interface UserAttributeExtractor {

    Optional<ProvidedUsername> extractUserAttribute(X509Certificate certificate);

}
