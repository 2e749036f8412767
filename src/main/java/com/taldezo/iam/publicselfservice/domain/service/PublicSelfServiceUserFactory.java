/*
 * Builds a PublicSelfServiceUser for an identity, with the public self-service restrictions
 * already evaluated at creation.
 */
package com.taldezo.iam.publicselfservice.domain.service;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;

public interface PublicSelfServiceUserFactory {

	/**
	 * @see com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction
	 */
	PublicSelfServiceUser createPublicSelfServiceUser(UserIdentity identity);
}
