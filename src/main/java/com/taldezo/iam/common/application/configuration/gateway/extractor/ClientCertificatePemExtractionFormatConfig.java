/*
 * Selects URL-encoded PEM as the format in which the mTLS client certificate header is read.
 */
package com.taldezo.iam.common.application.configuration.gateway.extractor;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The class has no fields, so the builder yields an empty instance whose type alone picks the
 * format.
 */
@NoArgsConstructor
@Builder
@Plugin(
    displayName = "Client Certificate PEM Format",
    description =
        "The mTLS client certificate is expected in URL encoded PEM format.\n"
            + "<p>If an invalid format is presented, the certificate cannot be extracted.</p>")
public final class ClientCertificatePemExtractionFormatConfig
    implements ClientCertificateExtractionFormatConfig {}
