/*
 * Declares storage operations for FIDO credentials: saving a registration, listing credential ids
 * for a principal or user, fetching one credential within a principal's scope, and persisting
 * changes.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.factor.domain.model.fido.user.FidoUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;

import java.util.List;
import java.util.Optional;

public interface FidoCredentialRepository {
	/**
	 * Takes the registration form and returns the stored, registered form.
	 */
	FidoRegisteredCredential insert(FidoRegistrationCredential registrationCredential);

	List<FidoPublicKeyCredentialId> credentialIdsRegisteredTo(FidoUserPrincipal userPrincipal);

	List<FidoCredentialIdAndTransports> credentialIdsAndTransportsUsableBy(FidoUser user);

	/**
	 * Overloaded lookups differ only in id type; an empty Optional means no match for that
	 * principal.
	 */
	Optional<FidoRegisteredCredential> findBy(FidoUserPrincipal userPrincipal, FidoPublicKeyCredentialId credentialId);

	Optional<FidoRegisteredCredential> findBy(FidoUserPrincipal userPrincipal, FidoCredentialId credentialId);

	FidoRegisteredCredential update(FidoRegisteredCredential registeredCredential);
}
