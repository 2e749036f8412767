/*
 * Reads the SSO ticket string from a cookie on the current HTTP request. The cookie name comes
 * from configuration. The value is URL-decoded when configuration asks for it and then passed
 * through the string transformation processor. If the cookie is missing, or the processor yields
 * nothing, the result is empty.
 */
package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.application.configuration.sso.SsoCookieTicketExtractorConfig;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.core.misc.util.ServletUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

@LogicForConfig(SsoCookieTicketExtractorConfig.class)
public class SsoCookieTicketExtractorImpl implements SsoTicketExtractor {

    private final Provider<HttpServletRequest> request;
    private final Provider<SsoCookieTicketExtractorConfig> config;
    private final Provider<TransformationProcessor<String>> stringTransformationProcessor;

    @Inject
    public SsoCookieTicketExtractorImpl(Provider<HttpServletRequest> request,
            Provider<SsoCookieTicketExtractorConfig> config,
            Provider<TransformationProcessor<String>> stringTransformationProcessor) {
        this.request = request;
        this.config = config;
        this.stringTransformationProcessor = stringTransformationProcessor;
    }

    @Override
    public Optional<String> extract() {
        // Decoding happens before the transformation, so the processor sees the decoded text. The
        // processor returns an Optional, and flatMap lets it reject a value by returning empty.
        return ServletUtils.tryGetCookie(request.get(), config.get().getCookieName())
                .map(Cookie::getValue)
                .map(value -> config.get().isUrlDecodeValue() ? UrlUtils.urlDecode(value) : value)
                .flatMap(stringTransformationProcessor.get()::transform);
    }
}
