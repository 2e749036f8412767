package com.taldezo.iam.login.domain.model.location.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.api.domain.model.location.transform.URITransformer;
import com.taldezo.iam.login.application.configuration.location.transform.LocationAsQueryParameterToBaseURIAppenderConfig;

import jakarta.inject.Inject;

import java.net.URI;

import lombok.Builder;

/**
 *
 * Takes the input URI as value of a query parameter and appends it to the baseURI provided as constructor argument
 *
 */
@Builder
@LogicForConfig(LocationAsQueryParameterToBaseURIAppenderConfig.class)
public class LocationAsQueryParameterToBaseURIAppender implements URITransformer {

    private final URI baseURI;
    private final String parameterName;

    /**
     *
     * @param baseURI  the URI to append the query parameter to
     * @param parameterName the name of the query parameter holding the input URI
     */
    @Inject
    public LocationAsQueryParameterToBaseURIAppender(URI baseURI, String parameterName) {
        this.baseURI = baseURI;
        this.parameterName = parameterName;
    }

    /**
     * The result always starts from the fixed base URI, and the whole input URI becomes the
     * parameter's value. If the combined string is not a valid URI, URI.create throws
     * IllegalArgumentException instead of returning a veto.
     */
    @Override
    public TransformationResult<URI> transform(URI input) {
        // UrlUtils.replaceOrAddParameterInUrl overwrites an existing parameter value instead of adding another one
        return TransformationResult.value(
                URI.create(
                    UrlUtils.replaceOrAddParameterInUrl(
                        baseURI.toString(),
                        parameterName,
                        input.toString())));
    }

}
