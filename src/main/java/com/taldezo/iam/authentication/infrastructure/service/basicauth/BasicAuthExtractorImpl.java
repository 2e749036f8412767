/*
 * Reads the Authorization header of the current servlet request and hands it, possibly absent, to
 * HttpBasicAuthExtractor for parsing with the charset the caller chooses.
 */
package com.taldezo.iam.authentication.infrastructure.service.basicauth;

import com.taldezo.iam.authentication.domain.model.password.BasicAuthExtractor;
import com.taldezo.iam.common.domain.service.credential.HttpBasicAuthExtractor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.Charset;
import java.util.Optional;

public final class BasicAuthExtractorImpl implements BasicAuthExtractor {

  private final Provider<HttpServletRequest> request;

  @Inject
  public BasicAuthExtractorImpl(Provider<HttpServletRequest> request) {
    this.request = request;
  }

  @Override
  public Optional<HttpBasicAuthExtractor.BasicAuthHeader> extractBasicAuthHeader(Charset encoding) {
    // A missing header becomes an empty Optional here, so the parser is never handed null; the
    // request itself is resolved through the Provider on every call.
    return HttpBasicAuthExtractor.extractBasicAuthHeader(Optional.ofNullable(request.get().getHeader("Authorization")), encoding);
  }

}
