/*
 * Declares the FIDO authentication contract. A challenge, in the form of request options, is
 * generated first. The authenticator's unverified assertion is then checked against those same
 * options and the FIDO user, yielding either the registered credential or a verification error
 * code.
 */
package com.taldezo.iam.factor.domain.service.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.fido.FidoApprovalData;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthTokenId;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;

import java.util.Optional;

public interface FidoAuthenticationService {

    FidoPublicKeyCredentialRequestOptions generateChallenge(FidoUserPrincipal fidoUserPrincipal);

    /**
     * Takes no user principal, unlike the other challenge methods.
     */
    FidoPublicKeyCredentialRequestOptions generateChallengeForPasswordless();

    /**
     * The auth token id is an Optional, so a challenge carrying approval data can be built with or
     * without one.
     */
    FidoPublicKeyCredentialRequestOptions generateChallengeWithApprovalData(
            FidoUserPrincipal fidoUserPrincipal,
            FidoApprovalData approvalData,
            Optional<FidoAuthTokenId> fidoAuthTokenId);

    Result<FidoRegisteredCredential, FidoRelyingParty.FidoAuthenticationVerificationErrorCode> verifyFidoResponse(
            FidoPublicKeyCredentialRequestOptions options,
            FidoUser fidoUser,
            FidoAuthenticatorUnverifiedAssertionResponse response);

    /**
     * Keyed by the IAM user id rather than by a FIDO principal.
     */
    boolean hasEligibleFidoCredentials(UserId iamUserId);

}
