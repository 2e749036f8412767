/*
 * Builds the requests for one user's record under the users path of the auth API, keyed by the raw
 * account id string. Reading uses a GET, and changing the display name POSTs a modification body
 * to the same path.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiUserInformationModificationRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;

public final class FuturaeAuthApiUserInformationRequestFactory {

    private final FuturaeRequestFactory futuraeRequestFactory;

    @Inject
    public FuturaeAuthApiUserInformationRequestFactory(FuturaeRequestFactory futuraeRequestFactory) {
        this.futuraeRequestFactory = futuraeRequestFactory;
    }

    public RestRequest usersRequest(String airlock2FAAccountId) {
        return futuraeRequestFactory.createGetRequest(FuturaeAuthApiAuthenticationPath.USERS.path(airlock2FAAccountId));
    }

    /**
     * Only the display name is set on the modification body. A serialization failure surfaces as
     * JsonProcessingException.
     */
    public RestRequest modifyUserRequest(String airlock2FAAccountId, Airlock2FAAccountDisplayName accountDisplayName) throws JsonProcessingException {
        var modificationRequest = new FuturaeAuthApiUserInformationModificationRequest();
        modificationRequest.setDisplayName(accountDisplayName.getValue());

        return futuraeRequestFactory.createPostRequest(FuturaeAuthApiAuthenticationPath.USERS.path(airlock2FAAccountId), modificationRequest);

    }
}
