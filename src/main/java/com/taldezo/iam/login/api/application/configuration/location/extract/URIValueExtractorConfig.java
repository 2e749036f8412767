package com.taldezo.iam.login.api.application.configuration.location.extract;

/**
 * Database representation of the configuration related to a URI value extractor.
 *
 * @see com.taldezo.iam.login.api.domain.model.location.extract.URIValueExtractor
 */
public interface URIValueExtractorConfig {

}
