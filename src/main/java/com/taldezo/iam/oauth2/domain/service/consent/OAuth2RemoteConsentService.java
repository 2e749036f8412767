/*
 * Contract for consent obtained outside this server: createConsentToken produces an encoder result
 * for the given scopes, and check turns a returned token into an optional verification result.
 */
package com.taldezo.iam.oauth2.domain.service.consent;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentEncoder;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentVerificationResult;

import java.util.List;
import java.util.Optional;

public interface OAuth2RemoteConsentService {

	Optional<RemoteConsentVerificationResult> check(String token);
	RemoteConsentEncoder.JwtEncoderResult createConsentToken(List<OAuth2Scope> scopes);

}
