/*
 * Converts SessionNonces to and from MapifiedValues. The current nonce string is stored under one
 * key. The previous nonces are stored as a nested map from nonce string to epoch milliseconds, and
 * demapifyNonces reads both keys back.
 */
package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.model.session.SessionNonce;
import com.taldezo.iam.common.domain.model.session.SessionNonces;

import java.time.Instant;
import java.util.stream.Collectors;

public final class SessionNoncesMapifier {

    private static final String CURRENT_NONCE_KEY = "current";
    private static final String PREVIOUS_NONCES_KEY = "previous";

    public static MapifiedValues mapifyNonces(SessionNonces nonces) {
        return MapifiedValuesBuilder.mapifiedValues()
            .put(CURRENT_NONCE_KEY, nonces.current().nonce())
            .put(PREVIOUS_NONCES_KEY, nonces.previous().entrySet().stream().collect(Collectors.toMap(
                e -> e.getKey().nonce(),
                e -> e.getValue().toEpochMilli())))
            .build();
    }

    public static SessionNonces demapifyNonces(MapifiedValues values) {
        MapifiedValues previous = values.getValues(PREVIOUS_NONCES_KEY);
        return new SessionNonces(
            values.simpleValue(CURRENT_NONCE_KEY, SessionNonce::new),
            previous.allKeys().stream().collect(Collectors.toMap(
                SessionNonce::new,
                key -> previous.simpleValue(key, Instant::ofEpochMilli))));
    }

    private SessionNoncesMapifier() {
    }
}
