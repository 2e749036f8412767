package com.taldezo.iam.login.domain.service.uiresource;

import java.net.URI;
import java.util.Optional;

/**
 * Implementations map a request URI to an optional UI resource set file name.
 */
public interface UiResourceSetRule {

    /**
     * The returned {@link Optional} may contain the file name of the UI resource set to use for the given request URI.
     */
    Optional<String> getResourceName(URI requestUri);

}
