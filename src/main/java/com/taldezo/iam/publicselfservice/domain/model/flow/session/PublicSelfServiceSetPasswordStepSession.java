/*
 * Session for the set-password step holding an optional end-to-end encryption session, which the
 * Lombok getter exposes to satisfy E2eEncryptionStepSession. The object is immutable. mapify
 * writes the encryption session under one key only when present, and demapify rebuilds it. Both
 * directions use the shared Mapifier instance for the nested value.
 */
package com.taldezo.iam.publicselfservice.domain.model.flow.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Optional;

@Getter
@AllArgsConstructor
@EqualsAndHashCode
public final class PublicSelfServiceSetPasswordStepSession implements E2eEncryptionStepSession {

    private static final String E2E_ENCRYPTION_SESSION_KEY = "e2eEncryptionSession";

    /**
     * Empty means no encryption session has been set up for this step.
     */
    private final Optional<E2eEncryptionSession> e2eEncryptionSession;

    public MapifiedValues mapify() {
        // When the Optional is empty the key is left out, and the result holds no entries.
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(E2E_ENCRYPTION_SESSION_KEY,
                        e2eEncryptionSession.map(Mapifier.getInstance()::mapify))
                .build();
    }

    public static PublicSelfServiceSetPasswordStepSession demapify(MapifiedValues values) {
        // A missing key yields Optional.empty, so a session mapified without encryption restores
        // to an equal object.
        return new PublicSelfServiceSetPasswordStepSession(values.demapifyOptional(E2E_ENCRYPTION_SESSION_KEY,
                Mapifier.getInstance()::demapify));
    }
}
