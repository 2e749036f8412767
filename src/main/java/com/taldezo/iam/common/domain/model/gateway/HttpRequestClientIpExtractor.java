package com.taldezo.iam.common.domain.model.gateway;

import com.taldezo.iam.common.domain.model.request.ClientIp;

import java.util.Optional;

/** Extracts the Client IP from the HTTP request */
public interface HttpRequestClientIpExtractor {

  /**
   * @return a {@link ClientIp} instance containing either a valid IP or a reason for the
   *     validation failure, or empty if the HTTP request does not contain a Client IP
   */
  Optional<ClientIp> getClientIp();
}
