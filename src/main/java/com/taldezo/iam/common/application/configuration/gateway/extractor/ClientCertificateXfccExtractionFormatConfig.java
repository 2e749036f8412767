/*
 * Selects the Envoy-style x-forwarded-client-cert format, where the certificate sits under the
 * Cert key, for reading the mTLS client certificate header.
 */
package com.taldezo.iam.common.application.configuration.gateway.extractor;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The class is stateless like its PEM sibling: choosing this type instead of the PEM one, through
 * the shared marker interface, is the whole configuration. Any proxy in the chain must emit the
 * Cert key for extraction to succeed.
 */
@NoArgsConstructor
@Builder
@Plugin(
    displayName = "Client Certificate XFCC Format",
    description =
        "The mTLS client certificate is expected in XFCC (x-forwarded-client-cert) header format as specified by Envoy proxy.\n"
            + "<p>The XFCC is a proxy header which indicates certificate information of part or all of the clients or proxies\n"
            + "that a request has flowed through, on its way from the client to the server.</p>\n"
            + "<p>IAM requires that the <code>Cert</code> key is set in the XFCC header under which the URL encoded PEM certificate is contained.</p>\n"
            + "<p>Envoy and other proxies in between, e.g. Airlock Micogateway, must be configured accordingly.</p>\n"
            + "<p>If an invalid format is presented, the certificate cannot be extracted.</p>")
public final class ClientCertificateXfccExtractionFormatConfig
    implements ClientCertificateExtractionFormatConfig {}
