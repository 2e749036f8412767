/*
 * Converts an Airlock2FAFuturaeAuthSession to a MapifiedValues map of plain strings and back.
 * mapify flattens each id to its raw string and the factor to its name(). demapify rebuilds the
 * ids with their factory methods and the factor with valueOf, then passes them through the session
 * constructor.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;

public final class Airlock2FAFuturaeAuthSessionMapifier {

    /**
     * These keys are shared by both directions, so renaming one breaks reading of maps written
     * earlier.
     */
    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String SESSION_ID_KEY = "sessionId";
    private static final String FACTOR_KEY = "factor";

    /**
     * The factor is stored by name(), so renaming a factor constant leaves older stored maps
     * unreadable.
     */
    public static MapifiedValues mapifyAirlock2FAFuturaeAuthSession(final Airlock2FAFuturaeAuthSession session) {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(ACCOUNT_ID_KEY, session.getAccountId().getId())
                .put(SESSION_ID_KEY, session.getSessionId().getSessionId())
                .put(FACTOR_KEY, session.getFactor().name())
                .build();
    }

    /**
     * The session constructor runs again here, so a stored sessionless factor raises
     * IllegalArgumentException. An unknown factor name makes valueOf throw.
     */
    public static Airlock2FAFuturaeAuthSession demapifyAirlock2FAFuturaeAuthSession(final MapifiedValues values) {
        return new Airlock2FAFuturaeAuthSession(
                Airlock2FAAccountId.airlock2FAAccountId(values.get(ACCOUNT_ID_KEY)),
                Airlock2FASessionId.airlock2FASessionId(values.get(SESSION_ID_KEY)),
                Airlock2FAFactor.valueOf(values.get(FACTOR_KEY))
        );
    }

    private Airlock2FAFuturaeAuthSessionMapifier() {
    }
}
