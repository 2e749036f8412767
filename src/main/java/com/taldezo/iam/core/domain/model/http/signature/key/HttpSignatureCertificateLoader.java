/*
 * Resolves the key id of a signature to an X.509 certificate, and an empty Optional stands for any
 * failure to find or build it.
 */
package com.taldezo.iam.core.domain.model.http.signature.key;

import java.security.cert.X509Certificate;
import java.util.Optional;

/**
 * A certificate loader for HTTP signatures.
 * <p>
 * Implementations should not throw runtime exceptions. Use ELogger.info/debug or similar to log errors.
 */
@FunctionalInterface
public interface HttpSignatureCertificateLoader {

	Optional<X509Certificate> load( String keyId );

}
