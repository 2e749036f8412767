/*
 * Makes a signature header check depend on a named header being present in a request. Request and
 * header name are fixed at construction, and each evaluate looks the name up in the request's
 * current headers and returns whether a value was found. On a miss, the debug message also lists
 * the header names the request does carry, so the log shows why a dependent mandatory header was
 * not required.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeaders;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.util.function.Consumer;

import lombok.NonNull;

public final class HttpRequestHeaderPresentCondition implements HttpSignatureHeadersVerifierCondition {

  private static final ELogger LOG = ELoggerFactory.getLogger(HttpRequestHeaderPresentCondition.class);

  @NonNull private final HttpRequest request;
  @NonNull private final String headerName;
  private final Consumer<String> debugLog;

  public HttpRequestHeaderPresentCondition(final HttpRequest request, final String headerName) {
    this(request, headerName, LOG::debug);
  }

  /**
   * Package-private so a caller can supply its own debug sink; the public constructor routes
   * messages to LOG::debug.
   */
  @VisibleForTesting
  HttpRequestHeaderPresentCondition(
      final HttpRequest request, final String headerName, final Consumer<String> debugLog) {
    this.request = request;
    this.headerName = headerName;
    this.debugLog = debugLog;
  }

  @Override
  public boolean evaluate() {
    final HttpRequestHeaders requestHeaders = request.headers();
    final boolean foundHeader = requestHeaders.getHeader(headerName).isPresent();
    if (foundHeader) {
      debugLog("Request header " + LogUtil.quote(headerName) + " present");
    } else {
      debugLog(
          "Request header "
              + LogUtil.quote(headerName)
              + " not present in the request headers "
              + HttpRequestHeaders.quotedSafeHeaderNames(requestHeaders));
    }
    return foundHeader;
  }

  private void debugLog(final String message) {
    debugLog.accept(message);
  }
}
