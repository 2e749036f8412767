/*
 * Deletion event for an authentication device that also carries the removed FIDO credential's
 * identity.
 */
package com.taldezo.iam.fido.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceDeleted;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

public interface FidoCredentialDeleted extends AuthenticationDeviceDeleted {
  FidoCredentialId credentialId();
}
