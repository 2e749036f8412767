/*
 * Serializes the IdP-side SP-initiated logout cache entry as a JSON object with two nested maps,
 * session and attributes, built from the mapify() output of its federation session and its
 * Saml2SpInitiatedSloAttributes. Reading parses the JSON into MapifiedValues and rebuilds each
 * part with its own demapify, passing them to the record constructor in the same order.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloAttributes;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2SpInitiatedSloCache;

public final class Saml2SpInitiatedSloCacheEntrySerializer implements Serializer<Saml2SpInitiatedSloCache.Saml2SpInitiatedSloCacheEntry> {

    private static final String SESSION_KEY = "session";
    private static final String ATTRIBUTES_KEY = "attributes";

    @Override
    public String mapToStore(Saml2SpInitiatedSloCache.Saml2SpInitiatedSloCacheEntry value) {
        // Both parts go in with put rather than putIfPresent, and mapFromStore reads both with
        // demapifyValue, so every stored entry carries both keys.
        final MapifiedValues mapifiedValues = MapifiedValuesBuilder.mapifiedValues()
                .put(SESSION_KEY, value.federationSession().mapify())
                .put(ATTRIBUTES_KEY, value.attributes().mapify())
                .build();
        return JsonCoding.toJson(mapifiedValues.asMap());
    }

    @Override
    public Saml2SpInitiatedSloCache.Saml2SpInitiatedSloCacheEntry mapFromStore(String serialized) {
        final MapifiedValues mapifiedValues = new MapifiedValues(JsonCoding.fromJson(serialized));
        return new Saml2SpInitiatedSloCache.Saml2SpInitiatedSloCacheEntry(
                mapifiedValues.demapifyValue(SESSION_KEY, FlowFederationSession::demapify),
                mapifiedValues.demapifyValue(ATTRIBUTES_KEY, Saml2SpInitiatedSloAttributes::demapify)
        );
    }

}
