package com.taldezo.iam.login.domain.model.location.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.api.domain.model.location.transform.URITransformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.application.configuration.location.transform.QueryParameterToURITransformerConfig;
import com.taldezo.iam.login.domain.model.location.extract.QueryParameterURIValueExtractor;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import lombok.Builder;

/**
 * Extracts the value of a query parameter from a {@link URI}, fails with {@link TransformationResult#veto()}
 * and logs if:
 * <ul>
 *     <li>The {@link URI} does not contain the required query parameter</li>
 *     <li>The value of the query parameter is not a valid URI</li>
 * </ul>
 */
@Builder
@LogicForConfig(QueryParameterToURITransformerConfig.class)
public class QueryParameterToURITransformer implements URITransformer {

    private static final ELogger LOG = ELoggerFactory.getLogger(QueryParameterToURITransformer.class);

    private final QueryParameterURIValueExtractor uriValueExtractor;
    private final boolean stopAfterSuccessfulTransformation;

    /**
     *
     * @param uriValueExtractor  a value extractor that extracts the value of a URI query parameter, if present
     * @param stopAfterSuccessfulTransformation  whether to stop further transformation work after successfully transforming the input URI
     */
    @Inject
    public QueryParameterToURITransformer(QueryParameterURIValueExtractor uriValueExtractor, boolean stopAfterSuccessfulTransformation) {
        this.uriValueExtractor = uriValueExtractor;
        this.stopAfterSuccessfulTransformation = stopAfterSuccessfulTransformation;
    }

    @Override
    public TransformationResult<URI> transform(URI input) {
        // A missing parameter is treated as a failure (veto). It never falls back to passing the
        // input through.
        Optional<String> value = uriValueExtractor.extractFrom(input);
        if (value.isPresent()) {
            return buildResult(value.get());
        }
        // The full input URI is logged, but only at debug level.
        LOG.debug(String.format("Vetoing missing required query parameter '%s' in URI '%s'", uriValueExtractor.getParameterName(), input));
        return TransformationResult.veto();
    }

    /**
     * Using new URI makes a malformed value raise a checked exception, which is turned into a veto
     * instead of propagating.
     */
    private TransformationResult<URI> buildResult(String uriString) {
        URI uri;
        try {
            // Only syntax is checked here. A relative URI, or one pointing to any host, is
            // accepted.
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            LOG.debug(String.format("Vetoing invalid URI value '%s' of query parameter '%s'", uriString, uriValueExtractor.getParameterName()));
            return TransformationResult.veto();
        }
        // stop carries the extracted URI and tells the processor that no further transformation
        // should follow. value lets later transformers keep working on it.
        if(stopAfterSuccessfulTransformation) {
            return TransformationResult.stop(uri);
        }
        return TransformationResult.value(uri);
    }

}
