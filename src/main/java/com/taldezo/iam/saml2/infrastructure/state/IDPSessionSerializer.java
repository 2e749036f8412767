/*
 * Converts an IDPSession to a JSON object and back. mapToStore accepts only a null session or a
 * FlowFederationSession, writes each name-ID/SP pair as XML plus entity ID, adds the optional
 * logout request IDs and meta alias, and nests the mapified federation session. mapFromStore
 * builds a new IDPSession around the restored federation session, appends the decoded pairs and
 * sets only the fields found in the JSON.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.sun.identity.saml2.assertion.impl.NameIDImpl;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.profile.IDPSession;
import com.sun.identity.saml2.profile.NameIDandSPpair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

final class IDPSessionSerializer implements Serializer<IDPSession> {

    private static final String NAME_ID_AND_SPS_KEY = "nameIDandSPs";
    private static final String PENDING_LOGOUT_REQUEST_ID_KEY = "pendingLogoutRequestID";
    private static final String ORIGINATING_LOGOUT_REQUEST_ID_KEY = "originatingLogoutRequestID";
    private static final String ORIGINATING_LOGOUT_SP_ENTITY_ID_KEY = "originatingLogoutSPEntityID";
    private static final String META_ALIAS_KEY = "metaAlias";
    private static final String FED_SESSION = "fedSession";

    @Override
    public String mapToStore(IDPSession session) {
        // Rejects any other session type up front, naming its class, because only a
        // FlowFederationSession can be mapified into the stored JSON.
        FailureException.checkTrue(session.getSession() == null || session.getSession() instanceof FlowFederationSession,
                "Cannot handle session of type " + Optional.ofNullable(session.getSession()).map(Object::getClass).orElse(null));
        // The check above makes this cast succeed; a null session becomes an empty Optional and
        // FED_SESSION is left out.
        final Optional<FlowFederationSession> fedSession = Optional.ofNullable((FlowFederationSession) session.getSession());
        // Nullable getters are wrapped in Optional.ofNullable before putIfPresent, and
        // mapFromStore reads each of these keys with getOptional, so a missing key just leaves
        // that field unset.
        final MapifiedValues values = MapifiedValuesBuilder.mapifiedValues()
                .putIfNotEmpty(NAME_ID_AND_SPS_KEY, serializeNameIdAndSPairs(session.getNameIDandSPpairs()))
                .putIfPresent(PENDING_LOGOUT_REQUEST_ID_KEY, Optional.ofNullable(session.getPendingLogoutRequestID()))
                .putIfPresent(ORIGINATING_LOGOUT_REQUEST_ID_KEY, Optional.ofNullable(session.getOriginatingLogoutRequestID()))
                .putIfPresent(ORIGINATING_LOGOUT_SP_ENTITY_ID_KEY, Optional.ofNullable(session.getOriginatingLogoutSPEntityID()))
                .putIfPresent(META_ALIAS_KEY, Optional.ofNullable(session.getMetaAlias()))
                .putIfPresent(FED_SESSION, fedSession.map(FlowFederationSession::mapify))
                .build();
        return JsonCoding.toJson(values.asMap());
    }

    /**
     * Each pair becomes a two-element list, for example [nameIdXml, spEntityId], which
     * deserializeNameIdAndSPair reads back by positions 0 and 1.
     */
    private static List<List<String>> serializeNameIdAndSPairs(List<NameIDandSPpair> nameIDandSPpairs) {
        return nameIDandSPpairs.stream()
                .map(nsp -> {
                    try {
                        return List.of(nsp.getNameID().toXMLString(true, true), nsp.getSPEntityID());
                    } catch (SAML2Exception e) {
                        throw new FailureException(e);
                    }
                })
                .toList();
    }

    @Override
    public IDPSession mapFromStore(String serialized) {
        final MapifiedValues values = new MapifiedValues(JsonCoding.fromJson(serialized));

        // A missing federation session yields null, which is handed to the IDPSession constructor
        // as is.
        FlowFederationSession fedSession = values.demapifyOptional(FED_SESSION, FlowFederationSession::demapify)
                .orElse(null);
        final IDPSession session = new IDPSession(fedSession);
        // Pairs are appended to the list the new session returns from getNameIDandSPpairs rather
        // than set as a fresh list.
        session.getNameIDandSPpairs().addAll(deserializeNameIdAndSPairs(values.getList(NAME_ID_AND_SPS_KEY)));
        values.<String>getOptional(PENDING_LOGOUT_REQUEST_ID_KEY).ifPresent(session::setPendingLogoutRequestID);
        values.<String>getOptional(ORIGINATING_LOGOUT_REQUEST_ID_KEY).ifPresent(session::setOriginatingLogoutRequestID);
        values.<String>getOptional(ORIGINATING_LOGOUT_SP_ENTITY_ID_KEY).ifPresent(session::setOriginatingLogoutSPEntityID);
        values.<String>getOptional(META_ALIAS_KEY).ifPresent(session::setMetaAlias);
        return session;
    }

    /**
     * Unchecked cast because the parsed JSON gives plain lists; each inner list is expected to
     * hold two strings.
     */
    @SuppressWarnings("unchecked")
    private static List<NameIDandSPpair> deserializeNameIdAndSPairs(Object value) {
        final List<List<String>> list = (List<List<String>>) value;
        return list.stream().map(IDPSessionSerializer::deserializeNameIdAndSPair)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private static NameIDandSPpair deserializeNameIdAndSPair(List<String> pair) {
        try {
            // Entry 0 holds the NameID XML parsed by NameIDImpl and entry 1 the SP entity ID; a
            // parse failure is wrapped in FailureException.
            return new NameIDandSPpair(new NameIDImpl(pair.getFirst()), pair.get(1));
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }

}
