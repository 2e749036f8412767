/*
 * Provides two things for reading an SSO ticket. One is a string transformation processor whose
 * transformers come from LoginappUiSsoTicketExtractorConfig. The other is the raw ticket taken
 * from the "X-IAM-SSO-Ticket" request header. Both are exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.sso.LoginappUiSsoTicketExtractorConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@ModuleForConfig(LoginappUiSsoTicketExtractorConfig.class)
public class LoginRestUiSsoTicketExtractorModule extends PrivateModule {

    /**
     * Builds a processor over the transformer list from getStringTransformers.
     */
    @Provides
    @Exposed
    TransformationProcessor<String> provideStringTransformationProcessor(LoginappUiSsoTicketExtractorConfig config, PluginConfigToLogic configToLogic) {
        return new TransformationProcessor<>(getStringTransformers(config, configToLogic));
    }

    /**
     * Exposes a binding of type Optional<String>, which any code in the same injector can inject.
     */
    @Provides
    @Exposed
    Optional<String> provideHeader(HttpServletRequest request) {
        // The header is read from the injected request each time this is provided; a missing
        // header gives Optional.empty instead of null.
        return Optional.ofNullable(request.getHeader("X-IAM-SSO-Ticket"));
    }

    @Override
    protected void configure() {
        // no-op
    }

    /**
     * Keeps the configured order and converts each transformer config to its logic through
     * PluginConfigToLogic; an empty config list yields an empty list.
     */
    private List<StringTransformer> getStringTransformers(LoginappUiSsoTicketExtractorConfig config, PluginConfigToLogic configToLogic) {
        return config.getStringTransformers().stream()
            .map(configToLogic::<StringTransformer>getLogic)
            .collect(Collectors.toList());
    }
}
