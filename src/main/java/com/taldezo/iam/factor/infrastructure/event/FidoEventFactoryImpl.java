/*
 * Publishes FIDO credential events for registration and deletion. Each call resolves the publisher
 * and creation-data Providers at publish time and builds one event. Registration reads its ids
 * from the credential and its FIDO user, while deletion takes them as arguments.
 */
package com.taldezo.iam.factor.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialDeletedImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRegisteredImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoEventFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor_ = {@Inject})
public final class FidoEventFactoryImpl implements FidoEventFactory {

    @NonNull
    private final Provider<EventCreationData> creationData;

    @NonNull
    private final Provider<EventPublisher> eventPublisher;


    @Override
    public void publishFidoCredentialRegisteredEvent(FidoRegisteredCredential credential) {
        // The IAM user id and relying party id come from the credential's FIDO user, so the
        // credential must carry one. The event gets both the credential id and its public-key
        // credential id.
        eventPublisher.get().publish(new FidoCredentialRegisteredImpl(
                creationData.get(),
                credential.getFidoUser().getIamUserId(),
                credential.getId(),
                credential.getFidoUser().getRelyingPartyId(),
                credential.getPublicKeyCredentialId()));
    }

    @Override
    public void publishFidoCredentialDeletedEvent(FidoCredentialId fidoCredentialId, UserId iamUserId) {
        // The deletion event carries only the user id and the credential id, with no relying
        // party.
        eventPublisher.get().publish(new FidoCredentialDeletedImpl(
                creationData.get(),
                iamUserId,
                fidoCredentialId));
    }
}
