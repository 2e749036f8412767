package com.taldezo.iam.login.api.domain.model.location.extract;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.login.api.application.configuration.location.extract.URIValueExtractorConfig;

import java.net.URI;
import java.util.Optional;

/**
 * Extracts information from a URI.
 *
 * @see URIValueExtractorConfig
 */
@LogicForConfig(URIValueExtractorConfig.class)
public interface URIValueExtractor {

    /**
     * Extracts the defined identifier from the URI.
     * <p>
     * Return the identifier which is defined as part of the URI or {@link Optional#empty()} if the URI should not be parsed from the extractor.
     *
     * @param uri
     *            the URI to extract from
     * @return optional info of the extracted information from the URI
     */
    Optional<String> extractFrom(URI uri);
}
