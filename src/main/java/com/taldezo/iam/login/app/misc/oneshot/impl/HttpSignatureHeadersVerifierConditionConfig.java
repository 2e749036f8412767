/*
 * Turns configuration into a per-request condition; each call to condition binds a new condition
 * to the given request.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifierCondition;

public interface HttpSignatureHeadersVerifierConditionConfig {

    HttpSignatureHeadersVerifierCondition condition(HttpRequest request);
}
