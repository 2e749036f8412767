/*
 * Requires one given header among a signature's signed headers, but only when a condition holds.
 * verify evaluates the condition first: when it is false, the check passes without looking at the
 * headers; when it is true, the result is whether the signed headers contain the header, with a
 * debug message listing them on failure. The condition sets the policy:
 * AlwaysTrueHttpSignatureHeadersVerifierCondition makes the header always mandatory, and
 * HttpRequestBodyPresentCondition makes it mandatory only for requests with a body.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeader;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeaders;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.function.Consumer;

import lombok.NonNull;

/**
 * <p>This verifier checks if the given header is present in one of the provided headers.
 *
 * <p>The functionality is based on a strategy: the caller can specify if the header is mandatory depending on a
 * condition.
 */
public final class MandatoryHttpSignatureHeaderVerifier implements HttpSignatureHeadersVerifier {

  private static final ELogger LOG = ELoggerFactory.getLogger(MandatoryHttpSignatureHeaderVerifier.class);
  private final HttpSignatureHeader header;
  private final HttpSignatureHeadersVerifierCondition condition;
  private final Consumer<String> debugLog;

  public MandatoryHttpSignatureHeaderVerifier(
      final HttpSignatureHeader header, final HttpSignatureHeadersVerifierCondition condition) {
    this(header, condition, LOG::debug);
  }

  /**
   * The two-argument constructor delegates here, so Lombok's null checks cover both constructors.
   */
  public MandatoryHttpSignatureHeaderVerifier(
      @NonNull final HttpSignatureHeader header,
      @NonNull final HttpSignatureHeadersVerifierCondition condition,
      @NonNull final Consumer<String> debugLog) {
    this.header = header;
    this.condition = condition;
    this.debugLog = debugLog;
  }

  @Override
  public boolean verify(final HttpSignatureHeaders signatureHeaders) {
    final boolean validationCondition = condition.evaluate();
    if (!validationCondition) {
      // Returns true with no log line, so callers see a skipped check the same way as a passed
      // one.
      return true;
    }
    final boolean allMandatoryHeadersPresent = signatureHeaders.contains(header);
    if (!allMandatoryHeadersPresent) {
      debugLog(
          "Signature header verification failed: mandatory signature header "
              + LogUtil.quote(header.getName())
              + " not found in "
              + HttpSignatureHeader.safeQuotedHeaderNames(signatureHeaders.allHeaders())
              + ".");
    }
    return allMandatoryHeadersPresent;
  }

  private void debugLog(final String message) {
    debugLog.accept(message);
  }
}
