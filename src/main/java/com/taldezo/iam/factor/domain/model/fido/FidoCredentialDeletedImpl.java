/*
 * Domain event raised when a user's FIDO credential is deleted. The constructor hands the creation
 * data, a fixed description, the user and the FIDO authentication method to the shared
 * device-event base class, and keeps only the credential id itself. type reports
 * FIDO_CREDENTIAL_DELETED so consumers can tell this event apart.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.domain.model.event.AbstractAuthenticationDeviceEvent;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.domain.model.event.FactorEventTypes;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.NonNull;

public final class FidoCredentialDeletedImpl extends AbstractAuthenticationDeviceEvent implements FidoCredentialDeleted {

    @NonNull
    private final FidoCredentialId credentialId;
    public FidoCredentialDeletedImpl(EventCreationData eventCreationData, UserId user, @NonNull FidoCredentialId credentialId) {
        super(eventCreationData, "FIDO Credential Deleted", user, KnownAuthenticationMethods.FIDO);
        this.credentialId = credentialId;
    }

    @Override
    public EventType type() {
        return FactorEventTypes.FIDO_CREDENTIAL_DELETED;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    @NonNull
    public FidoCredentialId credentialId() {
        return credentialId;
    }
}
