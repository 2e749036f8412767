/*
 * Administrative operations on one user's FIDO credentials: listing, deleting and changing lock
 * state. Each operation takes the credential ID together with the owning user ID.
 */
package com.taldezo.iam.admin.application.service.token.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import java.util.List;

public interface FidoUserCredentialAdminService {

	List<FidoUserCredential> getCredentialsForUser(UserId userId);

	boolean deleteCredential(FidoCredentialId credentialId, UserId userId);

	FidoUserCredentialLockChangeResult lock(FidoCredentialId credentialId,
			UserId userId);

	FidoUserCredentialLockChangeResult unlock(FidoCredentialId credentialId,
			UserId userId);

}
