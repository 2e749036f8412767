/*
 * Exposes two values read from the query-parameter URI transformer config: the flag that tells
 * whether to stop after a successful transformation, and a value extractor for the configured
 * parameter name.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.location.transform.QueryParameterToURITransformerConfig;
import com.taldezo.iam.login.domain.model.location.extract.QueryParameterURIValueExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(QueryParameterToURITransformerConfig.class)
public class QueryParameterToURITransformerModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    boolean provideStopAfterSuccessfulTransformation(QueryParameterToURITransformerConfig config) {
        // This is bound as a plain boolean, so any unqualified boolean injection that can see this
        // binding receives this flag.
        return config.isStopAfterSuccessfulTransformation();
    }

    @Provides
    @Exposed
    QueryParameterURIValueExtractor provideQueryParameterExtractor(final QueryParameterToURITransformerConfig config) {
        // Built from the parameter name and an empty immutable list. No scope is set, so each
        // injection creates a new extractor.
        return new QueryParameterURIValueExtractor(config.getParameterName(), List.of());
    }
}
