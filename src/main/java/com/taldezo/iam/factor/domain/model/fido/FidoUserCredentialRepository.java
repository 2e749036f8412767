/*
 * Persistence port for FIDO credentials, where single lookup and deletion are keyed by the
 * credential id together with the owning user id.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import java.util.List;
import java.util.Optional;

public interface FidoUserCredentialRepository {
	
	Optional<FidoUserCredential>findById(FidoCredentialId credentialId, UserId userId);
	
	List<FidoUserCredential> findBy(UserId userId);
	
	FidoUserCredential update(FidoUserCredential fidoUserCredential);
	
	/**
	 * The boolean result lets callers tell whether anything was removed for this credential and
	 * user pair.
	 */
	boolean delete(FidoCredentialId credentialId, UserId userId);

}
