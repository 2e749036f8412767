/*
 * Wraps a URI as a flow attribute that is shared across flows. mergeWith keeps only the newer
 * attribute. mapify stores the URI as its ASCII string under the key "uri", and demapify rebuilds
 * it with URI.create.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;

import java.net.URI;
import java.util.Map;

public final class TargetApplicationAccessForwardURI implements MultiFlowScopedFlowAttribute<TargetApplicationAccessForwardURI> {
    private static final String URI_KEY = "uri";

    public static TargetApplicationAccessForwardURI targetApplicationAccessForwardURI(final URI location) {
        return new TargetApplicationAccessForwardURI(location);
    }

    public URI
        getUnverifiedForwardUri() {
        return this.unverifiedForwardUri;
    }

    private final URI
        unverifiedForwardUri;

    private TargetApplicationAccessForwardURI(final URI unverifiedForwardUri) {
        this.unverifiedForwardUri = unverifiedForwardUri;
    }

    /**
     * Nothing is combined: the existing value is discarded in favour of the new attribute.
     */
    @Override
    public TargetApplicationAccessForwardURI
    mergeWith(final TargetApplicationAccessForwardURI newAttribute) {
        return newAttribute;
    }

    public MapifiedValues
    mapify() {
        // toASCIIString escapes non-ASCII characters, so the stored string parses again in
        // demapify.
        return new MapifiedValues(Map.of(URI_KEY, this.unverifiedForwardUri.toASCIIString()));
    }

    public static TargetApplicationAccessForwardURI
    demapify(final MapifiedValues values) {
        // A malformed string makes URI.create throw IllegalArgumentException, and a non-String
        // value fails the cast.
        return new TargetApplicationAccessForwardURI(URI.create((String) values.get(URI_KEY)));
    }
}
