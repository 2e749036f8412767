/*
 * Declares the one operation that assembles a FidoUserCredential from its registration inputs:
 * identifiers, names, relying party, the parsed attestation object, passwordless capability,
 * registration time, usage and lock flag.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import java.time.Instant;

public interface FidoUserCredentialFactory {

	/**
	 * Takes the whole FidoAttestationObject rather than extracted values, so the implementation
	 * decides which parts of the attestation are kept on the credential.
	 */
	FidoUserCredential create(FidoCredentialId id,
							  UserId userId,
							  FidoCredentialName name,
							  FidoCredentialDisplayName displayName,
							  FidoRelyingPartyId relyingPartyId,
							  FidoPublicKeyCredentialId publicKeyCredentialId,
							  FidoAttestationObject attestationObject,
							  FidoPasswordlessCapability passwordless,
							  Instant registeredAt,
							  TokenUsage usage,
							  boolean locked);

}
