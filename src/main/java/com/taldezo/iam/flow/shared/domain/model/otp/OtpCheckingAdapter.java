/*
 * Runs the authenticator side of an OTP check step for a step implementation. createSession
 * captures the authenticator's session into an OtpCheckStepSession. initialize and checkOtp later
 * read that session back through the injected provider and call the authenticator, first with a
 * name-only credential and then with the name plus the OTP. Each authenticator result is logged
 * and then mapped into a step result by GenericOtpCheckingResultMapper. Authenticator exceptions
 * are rethrown as FailureException.
 */
package com.taldezo.iam.flow.shared.domain.model.otp;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.OtpCheckAuthenticator;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.impl.authen.credential.UserCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.credential.UserTokenCredentialImpl;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.Getter;

import java.util.Optional;

/**
 * Supports an OTP check flow step implementation by coordinating the authentication process with an
 * {@link OtpCheckAuthenticator}.
 */
public class OtpCheckingAdapter {

    private final UserPrincipal principal;
    private final CurrentLocale locale;
    private final OtpCheckAuthenticator authenticator;
    /**
     * The session is read through the provider on each call rather than fixed at construction, so
     * it is always the one stored for the current flow.
     */
    @Getter
    private final Provider<OtpCheckStepSession> stepSession;
    private final OtpCheckingResultLogger logger;


    @Inject
    @Builder
    public OtpCheckingAdapter(
        UserPrincipal principal,
        CurrentLocale locale,
        OtpCheckAuthenticator authenticator,
        Provider<OtpCheckStepSession> stepSession,
        OtpCheckingResultLogger logger
    ) {
        this.principal = principal;
        this.locale = locale;
        this.authenticator = authenticator;
        this.stepSession = stepSession;
        this.logger = logger;
    }

    public Optional<StepSession> createSession() {
        try {
            // The authenticator session is captured here. Both initialize and checkOtp read it
            // back from the stepSession provider, so this must run before them.
            return Optional.of(new OtpCheckStepSession(authenticator.getAuthenticationSession()));
        } catch (AuthenticatorException e) {
            throw new FailureException("unable to provide session from authenticator", e);
        }
    }

    public AuthenticationStepResult initialize(AuthenticationStepResultFactory stepResultFactory) {
        // The first call sends only the user name and no token. The authenticator can then answer,
        // for example, TOKEN_REQUIRED, which the mapper turns into stay with OTP_REQUIRED.
        UserCredential credential = new UserCredentialImpl(principal.getName());
        return callAuthenticator(credential, stepSession.get().getAuthenticationSession(), stepResultFactory);
    }

    public AuthenticationStepResult checkOtp(UnverifiedOtp otp, AuthenticationStepResultFactory stepResultFactory) {
        // Each OTP check sends the name with the raw OTP against the same stored session. A result
        // such as NEXT_TOKEN_REQUIRED therefore leads to another call on that session.
        return callAuthenticator(new UserTokenCredentialImpl(principal.getName(), otp.rawValue()),
            stepSession.get().getAuthenticationSession(), stepResultFactory);
    }

    private AuthenticationStepResult callAuthenticator(
        Credential credential,
        AuthenticationSession authenticationSession,
        AuthenticationStepResultFactory stepResultFactory
    ) {
        try {
            // The display language from the current locale is set on every credential, both
            // name-only and token, before the authenticator is called.
            credential.setDisplayLanguage(locale.getLanguage());
            AuthenticationResult authenticationResult =
                authenticator.getNextResult(authenticationSession, credential, principal.userOptional());
            // The result is logged before it is mapped, so results that make the mapper throw are
            // still recorded.
            logger.log(authenticationResult);
            return GenericOtpCheckingResultMapper.mapAuthenticationResult(authenticationResult, stepResultFactory);
        } catch (AuthenticatorException e) {
            // The checked authenticator error becomes an unchecked FailureException with its cause
            // kept, so callers never see an AuthenticatorException.
            throw new FailureException("Exception while calling authenticator", e);
        }
    }

}
