/*
 * Step session holding an optional end-to-end encryption session, and converting it to and from
 * mapified values. mapify writes the encryption session under one key only when it is present.
 * demapify reads that key back as an Optional, so a session without encryption round-trips to an
 * empty one.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;

import java.util.Optional;

public record PasswordAuthenticationStepSession(Optional<E2eEncryptionSession> e2eEncryptionSession)
        implements E2eEncryptionStepSession {

    /**
     * The same key must be used by mapify and demapify, or a stored encryption session would not
     * be found again.
     */
    private static final String EE2E_SESSION_KEY = "e2ee";

    @Override
    public Optional<E2eEncryptionSession> getE2eEncryptionSession() {
        return e2eEncryptionSession;
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(EE2E_SESSION_KEY, e2eEncryptionSession.map(Mapifier.getInstance()::mapify))
                .build();
    }

    public static PasswordAuthenticationStepSession demapify(MapifiedValues values) {
        return new PasswordAuthenticationStepSession(
                values.demapifyOptional(EE2E_SESSION_KEY, Mapifier.getInstance()::demapify));
    }

}
