/*
 * Supplies the SSO header ticket extractor with a string TransformationProcessor and the raw value
 * of the configured request header. Transformers are resolved from config entries through
 * PluginConfigToLogic, in config order. The header value is read from the current
 * HttpServletRequest using the header name from the same config. Both bindings are exposed from
 * the private module.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.application.configuration.sso.SsoHeaderTicketExtractorConfigImpl;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@ModuleForConfig(SsoHeaderTicketExtractorConfigImpl.class)
public class SsoHeaderTicketExtractorModule extends PrivateModule {

    @Provides
    @Exposed
    TransformationProcessor<String> provideStringTransformationProcessor(
            final SsoHeaderTicketExtractorConfigImpl config,
            final PluginConfigToLogic configToLogic) {
        return new TransformationProcessor<>(getStringTransformers(config, configToLogic));
    }

    /**
     * This provider is unscoped, so the header is read again on each injection. A missing header
     * gives Optional.empty rather than null.
     */
    @Provides
    @Exposed
    Optional<String> provideHeader(final HttpServletRequest request, final SsoHeaderTicketExtractorConfigImpl config) {
        return Optional.ofNullable(request.getHeader(config.headerName()));
    }

    @Override
    protected void configure() {
    }

    /**
     * Config order is kept, and that is the order in which the processor receives the
     * transformers.
     */
    private List<StringTransformer> getStringTransformers(final SsoHeaderTicketExtractorConfigImpl config,
            final PluginConfigToLogic configToLogic) {
        return config.stringTransformers().stream()
                .map(configToLogic::<StringTransformer>getLogic)
                .collect(Collectors.toList());
    }
}
