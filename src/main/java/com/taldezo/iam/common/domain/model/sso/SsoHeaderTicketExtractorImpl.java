/*
 * Gets the SSO ticket string from a header value that is injected as an Optional. When
 * configuration enables it, the value is URL-decoded. The result then goes through the string
 * transformation processor.
 */
package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.application.configuration.sso.SsoHeaderTicketExtractorConfig;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(SsoHeaderTicketExtractorConfig.class)
public class SsoHeaderTicketExtractorImpl implements SsoTicketExtractor {

    private final Provider<Optional<String>> headerValue;
    private final Provider<SsoHeaderTicketExtractorConfig> config;
    private final Provider<TransformationProcessor<String>> stringTransformationProcessor;

    @Inject
    public SsoHeaderTicketExtractorImpl(
            Provider<Optional<String>> headerValue,
            Provider<SsoHeaderTicketExtractorConfig> config,
            Provider<TransformationProcessor<String>> stringTransformationProcessor) {
        this.headerValue = headerValue;
        this.config = config;
        this.stringTransformationProcessor = stringTransformationProcessor;
    }

    @Override
    public Optional<String> extract() {
        // An absent header or an empty result from the processor makes the whole result empty.
        // Decoding always precedes the transformation.
        return headerValue.get()
                .map(value -> config.get().urlDecodeValue() ?
                        UrlUtils.urlDecode(value) : value)
                .flatMap(stringTransformationProcessor.get()::transform);
    }

}
