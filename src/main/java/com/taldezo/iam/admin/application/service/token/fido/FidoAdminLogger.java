/*
 * Records administrator actions on a user's FIDO credentials. Deletion receives only the
 * credential ID, while lock and unlock receive the whole credential.
 */
package com.taldezo.iam.admin.application.service.token.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

public interface FidoAdminLogger {

	void logCredentialDeleted(FidoCredentialId credentialId, UserId userId);

	void logCredentialLocked(FidoUserCredential credential, UserId userId);

	void logCredentialUnlocked(FidoUserCredential credential, UserId userId);

}
