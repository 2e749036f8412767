/*
 * Converts a Saml2IdpInitiatedSloCacheEntry to JSON text and back. mapToStore puts the session's
 * own mapified form and a data map from mapifyData into one top-level map, then JSON-encodes it.
 * mapFromStore decodes the JSON and rebuilds each half with FlowFederationSession.demapify and
 * demapifyData. The logout request inside the data map is stored as SAML XML text through
 * serializeLogoutRequest and deserializeLogoutRequest. Both directions share the key constants, so
 * renaming one leaves earlier stored entries unreadable.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2IdpInitiatedSloCache;
import com.sun.identity.saml2.common.SAML2Exception;
import com.taldezo.iam.openfedlib.saml2.profile.LogoutRequestDataContainer;
import com.sun.identity.saml2.protocol.LogoutRequest;
import com.sun.identity.saml2.protocol.impl.LogoutRequestImpl;

import java.util.Optional;

/**
 * Stores an IdP-initiated SLO cache entry as two nested maps: the federation session under
 * "session" and the logout data under "data".
 */
public final class Saml2IdpInitiatedSloCacheEntrySerializer implements Serializer<Saml2IdpInitiatedSloCache.Saml2IdpInitiatedSloCacheEntry> {

    /**
     * Top-level keys of the stored map; the constants below them name fields inside the nested
     * data map.
     */
    private static final String SESSION_KEY = "session";
    private static final String DATA_KEY = "data";
    /**
     * Holds the logout request as SAML XML text, not as a nested map.
     */
    private static final String LOGOUT_REQUEST_KEY = "logoutReq";
    private static final String SP_ENTITY_ID_KEY = "spEntityId";
    private static final String REALM_KEY = "realm";
    private static final String LOCATION_KEY = "location";
    private static final String IDP_ENTITY_ID_KEY = "idpEntityId";
    private static final String BINDING_KEY = "binding";
    private static final String RELAY_STATE_KEY = "relayState";

    @Override
    public String mapToStore(
            Saml2IdpInitiatedSloCache.Saml2IdpInitiatedSloCacheEntry value) {
        // Both halves are put unconditionally, and mapify is called directly on the session, so an
        // entry with a null federation session fails at that call.
        final MapifiedValues mapifiedValues = MapifiedValuesBuilder.mapifiedValues()
                .put(SESSION_KEY, value.federationSession().mapify())
                .put(DATA_KEY, mapifyData(value.logoutData()))
                .build();
        // asMap turns the built values into the map that JsonCoding encodes as the stored string.
        return JsonCoding.toJson(mapifiedValues.asMap());
    }

    @Override
    public Saml2IdpInitiatedSloCache.Saml2IdpInitiatedSloCacheEntry mapFromStore(
            String serialized) {
        // Each key is read back with demapifyValue, reversing the nested mapping done in
        // mapToStore; the session and data halves are rebuilt independently.
        final MapifiedValues mapifiedValues = new MapifiedValues(JsonCoding.fromJson(serialized));
        // Arguments follow the record's component order: session first, then logout data.
        return new Saml2IdpInitiatedSloCache.Saml2IdpInitiatedSloCacheEntry(
                mapifiedValues.demapifyValue(SESSION_KEY, FlowFederationSession::demapify),
                mapifiedValues.demapifyValue(DATA_KEY, Saml2IdpInitiatedSloCacheEntrySerializer::demapifyData)
        );
    }

    private static MapifiedValues mapifyData(LogoutRequestDataContainer data) {
        // Relay state is the only optional field and is written only when non-null. Every other
        // field is put unconditionally.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(LOGOUT_REQUEST_KEY, serializeLogoutRequest(data.getLogoutReq()))
                .put(SP_ENTITY_ID_KEY, data.getSpEntityID())
                .put(REALM_KEY, data.getRealm())
                .put(LOCATION_KEY, data.getLocation())
                .put(IDP_ENTITY_ID_KEY, data.getIdpEntityID())
                .put(BINDING_KEY, data.getBinding())
                .putIfPresent(RELAY_STATE_KEY, Optional.ofNullable(data.getRelayState()))
                .build();
    }

    /**
     * Uses the same XML form as LogoutRequestSerializer, so both produce parseable
     * LogoutRequestImpl input.
     */
    private static String serializeLogoutRequest(LogoutRequest logoutRequest) {
        try {
            return logoutRequest.toXMLString(true, true);
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }

    private static LogoutRequestDataContainer demapifyData(MapifiedValues values) {
        // Arguments must follow the LogoutRequestDataContainer constructor order. A missing relay
        // state is restored as null.
        return new LogoutRequestDataContainer(
                values.simpleValue(LOGOUT_REQUEST_KEY, Saml2IdpInitiatedSloCacheEntrySerializer::deserializeLogoutRequest),
                values.get(SP_ENTITY_ID_KEY),
                values.get(REALM_KEY),
                values.get(LOCATION_KEY),
                values.get(IDP_ENTITY_ID_KEY),
                values.get(BINDING_KEY),
                values.<String>getOptional(RELAY_STATE_KEY).orElse(null)
        );
    }

    /**
     * Inverse of serializeLogoutRequest; demapifyData passes the stored string here through
     * simpleValue.
     */
    private static LogoutRequest deserializeLogoutRequest(String xmlString) {
        try {
            return new LogoutRequestImpl(xmlString);
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }
}
