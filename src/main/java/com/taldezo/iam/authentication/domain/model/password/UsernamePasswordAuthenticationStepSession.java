/*
 * Holds the step session state of the username/password step, which is an optional end-to-end
 * encryption session. mapify and demapify turn that state into map values and back, under one key,
 * so it can be persisted.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public final class UsernamePasswordAuthenticationStepSession implements E2eEncryptionStepSession {

    private static final String EE2E_SESSION_KEY = "e2ee";

    private final Optional<E2eEncryptionSession> e2eEncryptionSession;

    /**
     * When no encryption session is present, putIfPresent leaves the key out, so an empty session
     * mapifies to empty values.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(EE2E_SESSION_KEY, e2eEncryptionSession.map(e2ee -> Mapifier.getInstance().mapify(e2ee)))
                .build();
    }

    /**
     * A missing key yields an empty Optional. A stored value that is not an E2eEncryptionSession
     * fails with ClassCastException.
     */
    public static UsernamePasswordAuthenticationStepSession demapify(final MapifiedValues values) {
        return new UsernamePasswordAuthenticationStepSession(
                values.demapifyOptional(EE2E_SESSION_KEY, (v) -> (E2eEncryptionSession) Mapifier.getInstance().demapify(v)));
    }
}
