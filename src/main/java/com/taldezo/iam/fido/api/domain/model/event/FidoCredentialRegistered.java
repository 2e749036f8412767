/*
 * Registration event for an authentication device that adds the new FIDO credential's identity,
 * its relying party ID and its public-key credential ID.
 */
package com.taldezo.iam.fido.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.event.AuthenticationDeviceAdded;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

public interface FidoCredentialRegistered extends AuthenticationDeviceAdded {
  FidoCredentialId credentialId();
  FidoRelyingPartyId relyingPartyId();
  FidoPublicKeyCredentialId publicKeyCredentialId();
}
