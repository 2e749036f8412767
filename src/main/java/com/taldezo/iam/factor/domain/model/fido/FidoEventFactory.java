package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

/**
 * To publish Fido specific events.
 */
public interface FidoEventFactory {
    /**
     * Publish a new FIDO credential has been registered.
     *
     * @param registeredCredential The new credential.
     */
    void publishFidoCredentialRegisteredEvent(
            FidoRegisteredCredential registeredCredential);

    /**
     * Publish a FIDO credential has been deleted.
     *
     * @param fidoId the FIDO credential id
     * @param userId the id of the owner
     */
    void publishFidoCredentialDeletedEvent(
            FidoCredentialId fidoId, UserId userId);
}
