/*
 * Deletes the Futurae user behind an Airlock 2FA account by building a DELETE on the user path and
 * sending it through the RestClient. The call fails unless the reply status is exactly OK.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserDeleteService;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

public final class FuturaeAdminApiUserDeleteServiceImpl implements Airlock2FAAdminApiUserDeleteService {

	private final RestClient restClient;
	private final FuturaeRequestFactory futuraeRequestFactory;

	@Inject
	public FuturaeAdminApiUserDeleteServiceImpl(RestClient restClient, FuturaeRequestFactory futuraeRequestFactory) {
		this.restClient = restClient;
		this.futuraeRequestFactory = futuraeRequestFactory;
	}

	@Override
	public void delete(Airlock2FAAccountId accountId) {
		final RestRequest request = futuraeRequestFactory.createDeleteRequest(FuturaeAdminApiPath.USERS.userPath(accountId.getId()));

		// The handler checks the response: only status 200 counts as success, so any other code,
		// 204 included, raises a FailureException that quotes the account id.
		restClient.send(request, response -> {
			if (response.status() != Response.Status.OK.getStatusCode()) {
				throw new FailureException(String.format("Could not delete user with id %s", LogUtil.quote(accountId.getId())));
			}
		});
	}
}
