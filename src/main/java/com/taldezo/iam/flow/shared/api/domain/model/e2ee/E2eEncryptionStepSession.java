package com.taldezo.iam.flow.shared.api.domain.model.e2ee;

import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.util.Optional;

/**
 * Interface for step sessions having an end-to-end encryption session.
 *
 */
public interface E2eEncryptionStepSession extends StepSession {

    /**
     * Returns the end-to-end encryption session.
     *
     * @return the e2e encryption session.
     */
    Optional<E2eEncryptionSession> getE2eEncryptionSession();
}
