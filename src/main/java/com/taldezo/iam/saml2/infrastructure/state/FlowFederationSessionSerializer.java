/*
 * Serializes a FlowFederationSession as JSON of its mapify() map and rebuilds it through
 * FlowFederationSession.demapify over the parsed map.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

public final class FlowFederationSessionSerializer implements Serializer<FlowFederationSession> {

    @Override
    public String mapToStore(FlowFederationSession session) {
        return JsonCoding.toJson(session.mapify().asMap());
    }

    @Override
    public FlowFederationSession mapFromStore(String serialized) {
        // Parsed JSON is wrapped in MapifiedValues so demapify reads the same keys mapify wrote.
        return FlowFederationSession.demapify(new MapifiedValues(JsonCoding.fromJson(serialized)));
    }

}
