/*
 * Supplies one shared condition that ignores the request: evaluate logs a debug line and returns
 * true, so a MandatoryHttpSignatureHeaderVerifier given it requires its header on every request.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.NoArgsConstructor;

/**
 * Private, so INSTANCE stays the only object; callers reach it through the static accessor below.
 */
@NoArgsConstructor(access = PRIVATE)
public final class AlwaysTrueHttpSignatureHeadersVerifierCondition implements HttpSignatureHeadersVerifierCondition {

  private static final ELogger LOG =
      ELoggerFactory.getLogger(AlwaysTrueHttpSignatureHeadersVerifierCondition.class);

  private static final HttpSignatureHeadersVerifierCondition INSTANCE =
      new AlwaysTrueHttpSignatureHeadersVerifierCondition();

  public static HttpSignatureHeadersVerifierCondition alwaysTrueHttpSignatureHeadersVerifierCondition() {
    return INSTANCE;
  }

  @Override
  public boolean evaluate() {
    LOG.debug("No condition configured, always checking the header.");
    return true;
  }
}
