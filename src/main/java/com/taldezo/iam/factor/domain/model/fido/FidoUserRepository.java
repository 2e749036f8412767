/*
 * Persistence port for FIDO user principals: they are inserted and can be found either by relying
 * party plus user id or by user handle alone.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import java.util.Optional;

public interface FidoUserRepository {
	
	void insert(FidoUserPrincipal principal);
	
	Optional<FidoUserPrincipal> findBy(FidoRelyingPartyId relyingPartyId, UserId userId);
	
	Optional<FidoUserPrincipal> findBy(FidoUserHandle userHandle);
	

}
