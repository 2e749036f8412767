package com.taldezo.iam.common.infrastructure.factory.uri;

import java.net.URI;

/**
 * Makes the URI of a view or endpoint of the webapp absolute, as the client sees it from outside.
 */
public interface AbsoluteExternalViewUriFactory {

    /**
     * A relative URI is resolved against the external URI of the webapp's context path; an
     * absolute URI is returned unchanged.
     */
    URI createAbsoluteUri(URI viewUri);
}
