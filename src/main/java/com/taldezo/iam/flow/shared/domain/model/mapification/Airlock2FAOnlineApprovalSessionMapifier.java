/*
 * Converts an Airlock 2FA online approval session to and from MapifiedValues. The inner auth
 * session is nested under the single "session" key, and its conversion is delegated both ways to
 * the Futurae auth session mapifier, so these two methods are inverses when that mapifier's pair
 * is.
 */
package com.taldezo.iam.flow.shared.domain.model.mapification;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOnlineApprovalSession;

public final class Airlock2FAOnlineApprovalSessionMapifier {

    private static final String SESSION_KEY = "session";

    /**
     * The private constructor leaves only the static methods for use.
     */
    private Airlock2FAOnlineApprovalSessionMapifier() {
    }

    public static MapifiedValues mapifyAirlock2FAOnlineApprovalSession(
            Airlock2FAOnlineApprovalSession session) {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(SESSION_KEY,
                        Airlock2FAFuturaeAuthSessionMapifier.mapifyAirlock2FAFuturaeAuthSession(
                                session.getSession()))
                .build();
    }

    public static Airlock2FAOnlineApprovalSession demapifyAirlock2FAOnlineApprovalSession(MapifiedValues values) {
        // Reads the nested values under the same key that the mapify method writes, then wraps the
        // result with the onlineApprovalSession factory.
        return Airlock2FAOnlineApprovalSession.onlineApprovalSession(
                values.demapifyValue(SESSION_KEY, Airlock2FAFuturaeAuthSessionMapifier::demapifyAirlock2FAFuturaeAuthSession));
    }
}
