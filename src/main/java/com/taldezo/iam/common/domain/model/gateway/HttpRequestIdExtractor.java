package com.taldezo.iam.common.domain.model.gateway;

import com.taldezo.iam.common.domain.model.request.RequestId;

import java.util.Optional;

/** Extracts a Request-ID from the HTTP request */
public interface HttpRequestIdExtractor {

  /**
   * @return a {@link RequestId} instance containing either a valid Request-ID or a reason for the
   *     validation failure, or empty if the Request-ID header is not present in the HTTP request
   */
  Optional<RequestId> getRequestId();
}
