/*
 * Contract for revoking a token value on behalf of a given client.
 */
package com.taldezo.iam.oauth2.application.service.revocation;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

public interface OAuth2TokenRevocationService {

	void revoke(String aTokenValue, OAuth2ClientId aClientId);

}
