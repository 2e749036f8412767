/*
 * Stores a list of SPFedSession objects as JSON under a single sessions key, each session as a
 * flat string map of its session index, token ID, name-ID info and meta alias. Null fields are
 * omitted on write and come back as null on read, and name-ID info travels in NameIDInfo's
 * value-string form. The restored list is a mutable ArrayList in stored order.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.sun.identity.saml2.common.NameIDInfo;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.profile.SPFedSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

final class SPFedSessionListSerializer implements Serializer<List<SPFedSession>> {

    private static final String SESSIONS_KEY = "sessions";
    private static final String IDP_SESSION_INDEX_KEY = "idpSessionIndex";
    private static final String SP_TOKEN_ID_KEY = "spTokenID";
    private static final String INFO_KEY = "info";
    private static final String META_ALIAS_KEY = "metaAlias";

    @Override
    public String mapToStore(List<SPFedSession> sessions) {
        // For example two sessions give {"sessions": [{...}, {...}]}; an empty list gives an empty
        // array.
        return JsonCoding.toJson(Map.of(SESSIONS_KEY, sessions.stream().map(SPFedSessionListSerializer::serializeSession).toList()));
    }

    private static Map<String, String> serializeSession(SPFedSession session) {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(IDP_SESSION_INDEX_KEY, Optional.ofNullable(session.idpSessionIndex))
                .putIfPresent(SP_TOKEN_ID_KEY, Optional.ofNullable(session.spTokenID))
                .putIfPresent(INFO_KEY, Optional.ofNullable(session.info).map(NameIDInfo::toValueString))
                .putIfPresent(META_ALIAS_KEY, Optional.ofNullable(session.metaAlias))
                .build()
                .asStringStringMap();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SPFedSession> mapFromStore(String serialized) {
        final List<Map<String, String>> serializedSessions =
                (List<Map<String, String>>) JsonCoding.fromJson(serialized).get(SESSIONS_KEY);
        return serializedSessions.stream()
                .map(SPFedSessionListSerializer::deserializeSession)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Map.get returns null for keys that serializeSession skipped, and info is parsed only when
     * its key is present, so null fields stay null.
     */
    private static SPFedSession deserializeSession(Map<String, String> values) {
        try {
            // Arguments follow the order serializeSession wrote them: session index, token ID,
            // name-ID info, meta alias.
            return new SPFedSession(
                    values.get(IDP_SESSION_INDEX_KEY),
                    values.get(SP_TOKEN_ID_KEY),
                    values.containsKey(INFO_KEY) ? NameIDInfo.parse(values.get(INFO_KEY)) : null,
                    values.get(META_ALIAS_KEY)
            );
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }

}
