/*
 * Builds three bindings from the injected TargetURIResolverConfig and exposes them outside this
 * private Guice module: a default URI, the list of allowed URI patterns, and a
 * TransformationProcessor over URIs. The processor's transformers are first turned from config
 * entries into URITransformer logic through PluginConfigToLogic, keeping their configured order.
 * configure registers nothing, so the provider methods are the only bindings. None is scoped, so
 * Guice reruns each method on every injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.location.transform.URITransformer;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.login.application.configuration.location.propagate.TargetURIResolverConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Enables the {@link TargetURIResolverConfig} to be used in the application.
 */
@ModuleForConfig(TargetURIResolverConfig.class)
public class TargetURIResolverModule extends PrivateModule {

    @Provides
    @Exposed
    URI provideDefaultValue(TargetURIResolverConfig config) {
        // URI.create throws IllegalArgumentException for text that is not valid URI syntax, so a
        // bad configured default fails when this binding is injected.
        return URI.create(config.getDefaultValue());
    }

    @Provides
    @Exposed
    List<Pattern> provideAllowedURIs(TargetURIResolverConfig config) {
        return config.getAllowedURIs();
    }

    @Provides
    @Exposed
    TransformationProcessor<URI> provideTransformationProcessor(TargetURIResolverConfig config,
            PluginConfigToLogic configToLogic) {

        // The processor gets the transformers in the order the config lists them.
        return new TransformationProcessor<>(getURITransformers(config, configToLogic));
    }

    @Override
    protected void configure() {}


    private List<URITransformer> getURITransformers(TargetURIResolverConfig config, PluginConfigToLogic configToLogic) {
        // Maps each transformer config through getLogic with an explicit URITransformer type
        // witness; an empty config list yields a processor with no transformers.
        return config.getURITransformers().stream()
                .map(c -> configToLogic.<URITransformer>getLogic(c))
                .collect(Collectors.toList());
    }

}
