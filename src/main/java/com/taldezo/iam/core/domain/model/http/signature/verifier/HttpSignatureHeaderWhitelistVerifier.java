/*
 * Rejects a signature whose signed headers include any header outside a fixed allowed list. verify
 * takes all headers of the signature, checks that the allowed list contains each of them, and on
 * failure logs both lists through the debug sink. Order and duplicates do not matter, and a
 * signature with no headers passes.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeader;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeaders;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.function.Consumer;

import lombok.NonNull;

/**
 * <p>This verifier checks if all given signature headers are contained in a list of allowed signature headers.
 */
public final class HttpSignatureHeaderWhitelistVerifier implements HttpSignatureHeadersVerifier {

  private static final ELogger LOG =
      ELoggerFactory.getLogger(HttpSignatureHeaderWhitelistVerifier.class);
  private final List<HttpSignatureHeader> allowedHttpSignatureHeaders;
  private final Consumer<String> debugLog;

  public HttpSignatureHeaderWhitelistVerifier(
      final List<HttpSignatureHeader> allowedHttpSignatureHeaders) {
    this(allowedHttpSignatureHeaders, LOG::debug);
  }

  @VisibleForTesting
  HttpSignatureHeaderWhitelistVerifier(
      @NonNull final List<HttpSignatureHeader> allowedHttpSignatureHeaders,
      @NonNull final Consumer<String> debugLog) {
    this.allowedHttpSignatureHeaders = allowedHttpSignatureHeaders;
    this.debugLog = debugLog;
  }

  @Override
  public boolean verify(final HttpSignatureHeaders signatureHeaders) {
    final List<HttpSignatureHeader> headers = signatureHeaders.allHeaders();
    // Relies on HttpSignatureHeader equality, e.g. allowed [date, host] with signed [host] passes,
    // while signed [host, digest] fails because digest is not allowed.
    final boolean verified = allowedHttpSignatureHeaders.containsAll(headers);
    if (!verified) {
      debugLog.accept(
          "Signature header verification failed: not all headers were allowed: "
              + HttpSignatureHeader.safeQuotedHeaderNames(headers)
              + ", allowed headers: "
              + HttpSignatureHeader.safeQuotedHeaderNames(allowedHttpSignatureHeaders)
              + ".");
    }
    return verified;
  }
}
