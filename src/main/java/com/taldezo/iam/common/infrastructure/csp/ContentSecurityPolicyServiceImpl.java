/*
 * Sets a Content-Security-Policy header on the current response from an optional injected policy.
 * Each call generates a fresh nonce, which is rendered into the policy and also stored as a
 * request attribute. Page code later reads that nonce through the static cspNonce helper, so
 * applyPolicy must run before anything that needs it. The rendered text then passes through each
 * injected processor in list order.
 */
package com.taldezo.iam.common.infrastructure.csp;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicy;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyProcessor;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyService;
import com.taldezo.iam.common.domain.service.csp.CspNonce;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;

public final class ContentSecurityPolicyServiceImpl implements ContentSecurityPolicyService {

    private static final String CSP_NONCE_REQUEST_ATTRIBUTE = "cspNonce";
    private static final String CONTENT_SECURITY_POLICY_HEADER_NAME = "Content-Security-Policy";

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final Optional<ContentSecurityPolicy> contentSecurityPolicy;
    private final List<ContentSecurityPolicyProcessor> processors;

    @Inject
    public ContentSecurityPolicyServiceImpl(HttpServletRequest request,
                                            HttpServletResponse response,
                                            Optional<ContentSecurityPolicy> contentSecurityPolicy,
                                            List<ContentSecurityPolicyProcessor> processors) {
        this.request = request;
        this.response = response;
        this.contentSecurityPolicy = contentSecurityPolicy;
        this.processors = processors;
    }

    /**
     * Returns empty when applyPolicy has stored no nonce on this request, or when the attribute
     * holds something other than a String.
     */
    public static Optional<String> cspNonce(HttpServletRequest request) {
        final Object nonce = request.getAttribute(CSP_NONCE_REQUEST_ATTRIBUTE);
        if (nonce instanceof String) {
            return Optional.of((String) nonce);
        }
        return Optional.empty();
    }

    @Override
    public void applyPolicy() {
        // With no policy bound this does nothing: it sets neither a header nor a nonce attribute.
        contentSecurityPolicy.ifPresent(this::applyPolicy);
    }

    private void applyPolicy(ContentSecurityPolicy policy) {
        final CspNonce nonce = CspNonce.generateCspNonce();
        request.setAttribute(CSP_NONCE_REQUEST_ATTRIBUTE, nonce.nonce());
        response.setHeader(CONTENT_SECURITY_POLICY_HEADER_NAME, renderPolicy(nonce, policy));
    }

    private String renderPolicy(CspNonce nonce, ContentSecurityPolicy csp) {
        String policy = csp.render(nonce);
        return processPolicy(policy);
    }

    private String processPolicy(String policy) {
        // Each processor receives the previous one's output, so their order matters; with an empty
        // list the rendered policy is returned unchanged.
        for(ContentSecurityPolicyProcessor processor : processors) {
            policy = processor.process(policy);
        }
        return policy;
    }
}
