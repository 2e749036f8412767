/*
 * Offers a verifier condition tied to one configured header. condition() builds an
 * HttpRequestHeaderPresentCondition from the given request and that header's name, so each check
 * runs against that request alone.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpRequestHeaderPresentCondition;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifierCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "HTTP Request Header Is Present",
        description = "Checks if the header is present in the request."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HttpRequestHeaderPresentConditionConfig implements HttpSignatureHeadersVerifierConditionConfig {

    /**
     * Required. condition() uses only the name of the header this entry produces.
     */
    @PluginProperty(
            displayName = "HTTP Request Header",
            description = "The header that must be present in the request for this condition to be met.",
            optional = false
    )
    private StringHttpSignatureHeader httpSignatureHeader;

    @Override
    public HttpSignatureHeadersVerifierCondition condition(HttpRequest request) {
        // Creates a new condition object per call, pairing the current request with the configured
        // header name.
        return new HttpRequestHeaderPresentCondition(
                request,
                httpSignatureHeader.header().getName()
        );
    }
}
