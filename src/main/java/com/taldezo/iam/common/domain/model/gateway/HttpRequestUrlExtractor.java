package com.taldezo.iam.common.domain.model.gateway;

import com.taldezo.iam.common.domain.model.request.RequestUrl;

import java.util.Optional;

/** Extracts the URL from the HTTP request */
public interface HttpRequestUrlExtractor {

  /**
   * @return a {@link RequestUrl} instance containing either a valid URL or a reason for the
   *     validation failure, or empty when the HTTP request does not contain a URL
   */
  Optional<RequestUrl> getRequestUrl();
}
