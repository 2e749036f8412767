package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.common.domain.service.credential.HttpBasicAuthExtractor;

import java.nio.charset.Charset;
import java.util.Optional;

/**
 * Extractor for the Data of HTTP Basic Authentication.
 */
public interface BasicAuthExtractor {

    /**
     * The charset comes from the step config. An empty result makes BasicAuthStep answer with a
     * not-authorized challenge.
     */
    Optional<HttpBasicAuthExtractor.BasicAuthHeader> extractBasicAuthHeader(Charset charset);

}
