/*
 * Drives a remote consent step. createConsentToken encodes a request token for the current user
 * and client, stores a fresh nonce in the consent step session and returns the encoded token.
 * check later verifies a returned consent token against the nonce kept in that session. The calls
 * therefore depend on order: check returns empty until createConsentToken has succeeded in the
 * same step session. Every collaborator is resolved through a provider at call time, so values
 * such as the current user and the step session are read anew on each call.
 */
package com.taldezo.iam.oauth2.application.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2RemoteConsentSettings;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentClientProvider;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentStepSession;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentEncoder;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentRequestNonce;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentRequestToken;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentSessionNonce;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentVerificationResult;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentVerifier;
import com.taldezo.iam.oauth2.domain.service.consent.OAuth2RemoteConsentService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

public final class OAuth2RemoteConsentServiceImpl implements OAuth2RemoteConsentService {

    private final Provider<OAuth2RemoteConsentSettings> settings;
    private final Provider<AirlockControlCookieService> controlCookieService;
    private final Provider<OAuth2ConsentClientProvider> clientProvider;
    private final Provider<OAuth2ConsentStepSession> stepSession;
    private final Provider<RemoteConsentEncoder> consentEncoder;
    private final Provider<RemoteConsentVerifier> consentVerifier;
    private final Provider<PrincipalInfo> user;

    @Inject
    public OAuth2RemoteConsentServiceImpl(
        Provider<OAuth2RemoteConsentSettings> settings,
        Provider<AirlockControlCookieService> controlCookieService,
        Provider<OAuth2ConsentClientProvider> clientProvider,
        Provider<OAuth2ConsentStepSession> stepSession,
        Provider<RemoteConsentEncoder> consentEncoder,
        Provider<RemoteConsentVerifier> consentVerifier,
        Provider<PrincipalInfo> user) {
        this.settings = settings;
        this.controlCookieService = controlCookieService;
        this.clientProvider = clientProvider;
        this.stepSession = stepSession;
        this.consentEncoder = consentEncoder;
        this.consentVerifier = consentVerifier;
        this.user = user;
    }

    @Override
    public Optional<RemoteConsentVerificationResult> check(String consentToken) {
        // Session data exists only after createConsentToken succeeded in this step session;
        // without it there is no nonce to verify against, so the answer is empty rather than an
        // exception.
        Optional<OAuth2ConsentStepSession.RemoteConsentSessionData> sessionData = stepSession.get().getRemoteConsentSessionData();
        if (sessionData.isEmpty()) {
            return Optional.empty();
        }
        RemoteConsentVerificationResult verificationResult = consentVerifier.get().verify(consentToken, sessionData.get().getNonce());
        // ofNullable maps a null verifier result to empty as well, so callers get empty both when
        // no session data exists and when verification yields nothing.
        return Optional.ofNullable(verificationResult);
    }

    @Override
    public RemoteConsentEncoder.JwtEncoderResult createConsentToken(List<OAuth2Scope> requestedScopes) {
        // The user id comes from userId(), the callback URI and validity from the settings, and
        // the client id from the client provider; settings() reads its provider again for each
        // field.
        RemoteConsentRequestToken requestToken = RemoteConsentRequestToken.builder()
            .userId(userId())
            .scope(requestedScopes)
            .callbackUri(settings().callbackUri())
            .clientId(clientProvider.get().provide().clientId())
            .validity(settings().validity())
            .build();
        // A new nonce for each token; the same nonce is wrapped into the session data below, which
        // is what check later compares the returned token against.
        RemoteConsentRequestNonce requestNonce = new RemoteConsentRequestNonce();
        Optional<RemoteConsentEncoder.JwtEncoderResult> jwtEncoderResult = consentEncoder.get().encode(requestToken, requestNonce);
        if (jwtEncoderResult.isEmpty()) {
            // Thrown before the session data is written, so a failed encoding stores no new nonce.
            throw new FailureException("Failed to create consent token");
        }
        OAuth2ConsentStepSession.RemoteConsentSessionData sessionData =
            new OAuth2ConsentStepSession.RemoteConsentSessionData(new RemoteConsentSessionNonce(requestNonce));
        // Stored only after encoding succeeded, which ties the nonce in the session to the token
        // being returned.
        stepSession.get().setRemoteConsentSessionData(sessionData);
        // if a WAF credential is configured, add it to the control cookie
        settings().wafCredential().ifPresent(c -> controlCookieService.get().addCredentialsWithKeepSessionId(new String[] {c.toString()}));
        return jwtEncoderResult.get();
    }

    private OAuth2RemoteConsentSettings settings() {
        return settings.get();
    }

    private String userId() {
        // orElseThrow without arguments throws NoSuchElementException when the principal has no
        // known identity, so no consent token can be built for such a user.
        return user.get().getKnownIdentity()
            .map(UserIdentity::id)
            .map(UserId::getValue)
            .orElseThrow();
    }

}
