/*
 * Creates, for each request, a verifier that requires one header to be among the signed headers of
 * an HTTP signature. create first resolves the optional condition against the request, falling
 * back to an always-true condition when none is configured. It then pairs that condition with the
 * header from the configured header plugin. Because both are built per call, each request gets its
 * own verifier instance.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.verifier.AlwaysTrueHttpSignatureHeadersVerifierCondition;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifier;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifierCondition;
import com.taldezo.iam.core.domain.model.http.signature.verifier.MandatoryHttpSignatureHeaderVerifier;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Verifies that the header is included in the signature if the condition is met.
 */
@Plugin(displayName = "Mandatory HTTP Signature Header",
        description = "Verifies that the header is included in the signature if the condition is met.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class MandatoryHttpSignatureHeadersConfig implements HttpSignatureHeadersVerifierConfig {

  /**
   * Required; only its header() value reaches the verifier.
   */
  @PluginProperty(
          description = "The name of the header.",
          optional = false,
          displayName = "HTTP Signature Header"
  )
  private HttpSignatureHeaderConfig httpSignatureHeader;

  /**
   * When null, the header is required on every request.
   */
  @PluginProperty(description = "The header is mandatory only if this condition is met. If no condition is defined, the header is always mandatory.",
          optional = true)
  private HttpSignatureHeadersVerifierConditionConfig condition;

  @Override
  public HttpSignatureHeadersVerifier create(HttpRequest request) {
    return new MandatoryHttpSignatureHeaderVerifier(httpSignatureHeader.header(), verifierCondition(request));
  }

  /**
   * An unset optional property is null, which selects the always-true condition. Otherwise the
   * configured condition is built from this request.
   */
  private HttpSignatureHeadersVerifierCondition verifierCondition(HttpRequest request) {
    if (condition == null) {
      return AlwaysTrueHttpSignatureHeadersVerifierCondition.alwaysTrueHttpSignatureHeadersVerifierCondition();
    }
    return condition.condition(request);
  }
}
