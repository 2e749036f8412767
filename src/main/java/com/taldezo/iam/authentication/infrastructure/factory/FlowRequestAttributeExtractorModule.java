/*
 * Provides a request-scoped FlowRequestAttributeExtractor that validates and filters request
 * attributes against the additional attributes declared in the optional flow request attribute
 * config. The provider builds a RequestAttributeExtractor with those attributes as body parameter
 * specs and no header specs, then adapts it to the flow interface through an anonymous class.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.flow.domain.service.FlowRequestAttributeExtractor;
import com.taldezo.iam.flow.shared.application.configuration.FlowRequestAttributeConfig;
import com.taldezo.iam.login.domain.model.credential.RequestAttributeExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * {@link PrivateModule} of {@link FlowRequestAttributeExtractor}.
 */
public class FlowRequestAttributeExtractorModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    FlowRequestAttributeExtractor provide(Optional<FlowRequestAttributeConfig> authenticationFlowConfig) {
        // Without a config the body spec list is empty, and the header spec list is empty in every
        // case.
        RequestAttributeExtractor extractor = RequestAttributeExtractor
                .builder()
                .bodyParameterSpec(authenticationFlowConfig.isPresent() ? authenticationFlowConfig.get().getAdditionalAttributes() :
                        Collections.emptyList())
                .headerParameterSpec(Collections.emptyList())
                .build();
        return new FlowRequestAttributeExtractor() {
            @Override
            public ValidationResult validateAttributes(Map<String, String> attributes) {
                // Validation always checks the map as BODY attributes, matching the body-only
                // specs configured above.
                return extractor.validateAttributes(attributes, RequestAttributeExtractor.AttributeType.BODY);
            }

            @Override
            public Map<String, String> extractValidAttributes(Map<String, String> attributes) {
                // Extraction calls extractAllValidAttributes, which takes no attribute type,
                // unlike validation.
                return extractor.extractAllValidAttributes(attributes);
            }
        };
    }

    @SuppressWarnings("squid:S1186")
    @Override
    protected void configure() {
        // all binds/exposes in the provider
    }
}
