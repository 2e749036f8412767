/*
 * Builds a FidoUserCredential by copying most arguments straight onto the credential builder and
 * deriving two values from the attestation object. The first is the optional attestation
 * certificate. The second is authenticator information keyed by the AAGUID, looked up through the
 * injected metadata registry. The registry is the only state held, and it is consulted only when
 * the AAGUID is not empty.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Optional;

import lombok.NonNull;

public final class FidoUserCredentialFactoryImpl implements FidoUserCredentialFactory {

	@NonNull
	private final FidoAuthenticatorMetadataRegistry authenticatorRegistry;

	@Inject
	public FidoUserCredentialFactoryImpl(@NonNull 
										  FidoAuthenticatorMetadataRegistry authenticatorRegistry) {
		this.authenticatorRegistry = authenticatorRegistry;
	}

	@Override
	public FidoUserCredential create(FidoCredentialId id,
									  UserId userId,
									  FidoCredentialName name,
									  FidoCredentialDisplayName displayName,
									  FidoRelyingPartyId relyingPartyId,
									  FidoPublicKeyCredentialId publicKeyCredentialId,
									  FidoAttestationObject attestationObject,
									  FidoPasswordlessCapability passwordless,
									  Instant registeredAt, TokenUsage usage,
									  boolean locked) {
		// The attestation object itself is not stored; only its certificate and authenticator info
		// are taken from it. A null attestationObject throws NullPointerException when those
		// values are read.
		return FidoUserCredential.builder()
								 .id(id)
								 .userId(userId)
								 .name(name)
								 .displayName(displayName)
								 .relyingPartyId(relyingPartyId)
								 .publicKeyCredentialId(publicKeyCredentialId)
								 .passwordless(passwordless)
								 .attestationCertificate(attestationObject.attestationCertificate())
								 .authenticatorInfo(mapAuthenticatorInfo(attestationObject.aaguid()))
								 .registeredAt(registeredAt)
								 .usage(usage)
								 .locked(locked)
								 .build();
	}

	/**
	 * Only a non-empty AAGUID is looked up. Whatever findModelById returns is wrapped unchanged
	 * next to the AAGUID, so its handling of unknown models decides the content of the info.
	 */
	private Optional<FidoAuthenticatorInfo> mapAuthenticatorInfo(FidoAuthenticatorModelId aaguid) {
		if (aaguid.isNotEmpty()) {
			return Optional.of(new FidoAuthenticatorInfo(aaguid, authenticatorRegistry.findModelById(aaguid)));
		}
		return Optional.empty();
	}

}
