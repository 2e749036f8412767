/*
 * Configures where the signing certificate comes from: for each request, create wraps that
 * request's headers and the configured header name in a new X509CertificateHeaderLoader, which
 * reads the PEM or base64 DER certificate from that one header.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.key.HttpSignatureCertificateLoader;
import com.taldezo.iam.core.domain.model.http.signature.key.X509CertificateHeaderLoader;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "HTTP Signature X.509 Certificate Header Loader",
        description = "Loads the certificate from a header of the HTTP request. "
                + "The HTTP header must contain a PEM or base64-encoded DER X.509 certificate.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HttpSignatureX509CertificateHeaderLoaderConfig implements HttpSignatureCertificateLoaderConfig {

    /**
     * Required; passed unchanged to X509CertificateHeaderLoader as the name of the header to read.
     */
    @StringProperty(displayName = "Certificate Header Name", description = "HTTP Request header name containing the certificate.", optional = false,
            exampleValues = {"TPP-Signature-Certificate", "Certificate"})
    private String headerName;

    /**
     * Called per request, so each loader sees only the headers of the request it was created for.
     */
    @Override
    public HttpSignatureCertificateLoader create(HttpRequest request) {
        return new X509CertificateHeaderLoader(request.headers(), headerName);
    }

}
