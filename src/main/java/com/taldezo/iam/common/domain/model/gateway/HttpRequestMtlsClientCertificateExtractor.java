package com.taldezo.iam.common.domain.model.gateway;

import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;

import java.util.Optional;

/** Extracts the Client TLS Certificate from the HTTP request */
public interface HttpRequestMtlsClientCertificateExtractor {

  /**
   * @return a {@link ClientTlsCertificate} instance containing either a valid certificate or a
   *     reason for the validation failure, or empty if the HTTP request does not contain a
   *     mTLS-certificate
   */
  Optional<ClientTlsCertificate> getMtlsClientCertificate();
}
