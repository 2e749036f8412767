package com.taldezo.iam.common.domain.model.gateway;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.ClientCertificateExtractionFormatConfig;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;

/**
 * Format used to extract the client certificate from the HTTP header.
 *
 * <p>Implementations return a {@link ClientTlsCertificate#invalidClientTlsCertificate(String)}
 * with a message if the certificate cannot be read.
 *
 * @see ClientCertificatePemExtractionFormat
 * @see ClientCertificateXfccExtractionFormat
 */
@LogicForConfig(ClientCertificateExtractionFormatConfig.class)
public interface ClientCertificateExtractionFormat {

  /**
   * Implementations return unreadable input as an invalid certificate that carries the reason.
   * They do not throw it.
   */
  ClientTlsCertificate extractCertificate(String headerValue);
}
