/*
 * Domain event raised when a FIDO credential is registered for a user. It carries the credential
 * id, the relying party id and the public key credential id, all required non-null. The
 * constructor passes the creation data, a fixed description, the user and the FIDO authentication
 * method to the shared device-event base class. type reports FIDO_CREDENTIAL_REGISTERED.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.domain.model.event.AbstractAuthenticationDeviceEvent;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.domain.model.event.FactorEventTypes;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialRegistered;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.NonNull;

public final class FidoCredentialRegisteredImpl extends AbstractAuthenticationDeviceEvent implements FidoCredentialRegistered {

    @NonNull
    private final FidoCredentialId credentialId;
    @NonNull
    private final FidoRelyingPartyId relyingPartyId;
    @NonNull
    private final FidoPublicKeyCredentialId publicKeyCredentialId;

    public FidoCredentialRegisteredImpl(final EventCreationData eventCreationData, final UserId user,
                                        @NonNull final FidoCredentialId credentialId, @NonNull final FidoRelyingPartyId relyingPartyId,
                                        @NonNull final FidoPublicKeyCredentialId publicKeyCredentialId) {
        super(eventCreationData, "FIDO Credential Registered", user, KnownAuthenticationMethods.FIDO);
        this.credentialId = credentialId;
        this.relyingPartyId = relyingPartyId;
        this.publicKeyCredentialId = publicKeyCredentialId;
    }

    @Override
    public EventType type() {
        return FactorEventTypes.FIDO_CREDENTIAL_REGISTERED;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    @NonNull
    public FidoCredentialId credentialId() {
        return credentialId;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    @NonNull
    public FidoRelyingPartyId relyingPartyId() {
        return relyingPartyId;
    }

    /**
     * Returns the stored public key credential id unchanged.
     */
    @SuppressFBWarnings(justification = "generated code")
    @NonNull
    public FidoPublicKeyCredentialId publicKeyCredentialId() {
        return publicKeyCredentialId;
    }
}
