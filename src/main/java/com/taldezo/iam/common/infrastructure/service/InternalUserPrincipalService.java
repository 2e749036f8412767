/*
 * Extends the principal service contract with a call that fills a principal the caller already
 * holds, instead of obtaining one itself.
 */
package com.taldezo.iam.common.infrastructure.service;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipalImpl;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;

public interface InternalUserPrincipalService extends UserPrincipalService {

	void internalInitialize(UserIdentity userIdentity, UserPrincipalImpl principal);

}
