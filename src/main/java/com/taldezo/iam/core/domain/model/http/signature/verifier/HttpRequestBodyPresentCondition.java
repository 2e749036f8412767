/*
 * Makes a signature header check depend on the request having a body. The request is fixed at
 * construction, and each evaluate reads hasBody, logs whether a body was found and returns that
 * result. Combined with MandatoryHttpSignatureHeaderVerifier, a header becomes required only for
 * requests that carry a body.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.util.function.Consumer;

import lombok.NonNull;

public final class HttpRequestBodyPresentCondition implements HttpSignatureHeadersVerifierCondition {

  private static final ELogger LOG = ELoggerFactory.getLogger(HttpRequestBodyPresentCondition.class);

  @NonNull private final HttpRequest request;
  @NonNull private final Consumer<String> debugLog;

  public HttpRequestBodyPresentCondition(final HttpRequest request) {
    this(request, LOG::debug);
  }

  @VisibleForTesting
  HttpRequestBodyPresentCondition(final HttpRequest request, final Consumer<String> debugLog) {
    this.request = request;
    this.debugLog = debugLog;
  }

  @Override
  public boolean evaluate() {
    final boolean hasBody = request.hasBody();
    debugLog(hasBody ? "Condition is met: Found a body." : "Condition is not met: Did not find a body.");
    return hasBody;
  }

  private void debugLog(final String message) {
    debugLog.accept(message);
  }
}
