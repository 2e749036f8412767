/*
 * Reads query parameters, headers, cookies and a client certificate from a request, each returned
 * as an Optional.
 */
package com.taldezo.iam.common.api.domain.model.request;

import java.security.cert.X509Certificate;
import java.util.Optional;

public interface Request {

    Optional<String> extractQueryParameterValue(String name);

    Optional<String> extractHeaderValue(String name);

    Optional<String> extractCookieValue(String name);

    Optional<X509Certificate> extractCertificate();
}
