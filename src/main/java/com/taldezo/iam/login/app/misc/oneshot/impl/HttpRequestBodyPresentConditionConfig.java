/*
 * Offers a verifier condition that holds when the request carries a body. condition() hands the
 * given request straight to HttpRequestBodyPresentCondition.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpRequestBodyPresentCondition;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifierCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "HTTP Request Body Is Present",
        description = "Checks if a request body is present in the request."
)
@Builder
@NoArgsConstructor
public final class HttpRequestBodyPresentConditionConfig implements HttpSignatureHeadersVerifierConditionConfig {

    /**
     * A new condition is built for every request, so this config keeps no request state.
     */
    @Override
    public HttpSignatureHeadersVerifierCondition condition(HttpRequest request) {
        return new HttpRequestBodyPresentCondition(
                request
        );
    }
}
