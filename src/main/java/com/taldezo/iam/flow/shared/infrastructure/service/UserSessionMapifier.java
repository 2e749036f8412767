/*
 * Contract for converting a UserSession to MapifiedValues and back into a UserSessionImpl. It has
 * a variant that rebuilds the session without its flow session, and checks whether stored values
 * hold a flow session or an active one.
 */
package com.taldezo.iam.flow.shared.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionImpl;

public interface UserSessionMapifier {

    MapifiedValues mapifyUserSession(UserSession userSession);

    UserSessionImpl demapifyUserSession(MapifiedValues mapifiedValues);

    UserSessionImpl demapifyUserSessionIgnoringFlowSession(MapifiedValues mapifiedValues);

    boolean containsFlowSession(MapifiedValues mapifiedValues);

    boolean containsActiveFlowSession(MapifiedValues mapifiedValues);
}
