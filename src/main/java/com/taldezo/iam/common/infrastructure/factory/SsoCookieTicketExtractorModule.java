/*
 * Builds the string TransformationProcessor for the SSO cookie ticket extractor from its
 * configuration. Each configured transformer entry is turned into StringTransformer logic through
 * PluginConfigToLogic, in config order. The resulting processor is the only binding exposed from
 * this private module.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.application.configuration.sso.SsoCookieTicketExtractorConfig;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.stream.Collectors;

@ModuleForConfig(SsoCookieTicketExtractorConfig.class)
public class SsoCookieTicketExtractorModule extends PrivateModule {

    /**
     * Exposed so that code outside this private module can inject the processor.
     */
    @Provides
    @Exposed
    TransformationProcessor<String> provideStringTransformationProcessor(final SsoCookieTicketExtractorConfig config,
            final PluginConfigToLogic configToLogic) {
        return new TransformationProcessor<>(getStringTransformers(config, configToLogic));
    }

    @Override
    protected void configure() {
    }

    /**
     * An empty transformer list in config yields a processor with no transformers.
     */
    private List<StringTransformer> getStringTransformers(final SsoCookieTicketExtractorConfig config,
            final PluginConfigToLogic configToLogic) {
        return config.getStringTransformers().stream()
                .map(configToLogic::<StringTransformer>getLogic)
                .collect(Collectors.toList());
    }
}
