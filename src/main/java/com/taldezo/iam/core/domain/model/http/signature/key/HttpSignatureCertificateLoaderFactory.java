/*
 * Creates a certificate loader for a given HTTP request, so that how certificates are loaded can
 * depend on that request.
 */
package com.taldezo.iam.core.domain.model.http.signature.key;

import com.taldezo.iam.core.domain.model.http.HttpRequest;

@FunctionalInterface
public interface HttpSignatureCertificateLoaderFactory {
	HttpSignatureCertificateLoader create( HttpRequest it );
}
