/*
 * Authenticates a request through its client certificate. The steps run in order: take the
 * certificate from the request, extract the provided username from it, transform that name into a
 * user id while updating the log context, then ask the validity checker for a violation. A missing
 * certificate or username gives empty, meaning this authenticator does not apply. A violation
 * gives a failed result with retry allowed; otherwise a successful result carries an authentee
 * with no roles. The collaborators are resolved from their providers on each call.
 */
package com.taldezo.iam.common.domain.model.certificate;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.application.configuration.certificate.ClientCertificateRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.authentication.AuthenteeImpl;
import com.taldezo.iam.common.domain.model.authentication.AuthenticationResultImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.transform.TransformWithLogContextUpdate;
import com.taldezo.iam.core.domain.model.authentication.factor.AuthenticationFactorUsageImpl;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Optional;

/**
 * {@link RequestAuthentication} implementation that authenticates via the client certificate of the request:
 * the username is extracted from the certificate and the certificate's validity is checked.
 */
@LogicForConfig(ClientCertificateRequestAuthenticationConfig.class)
public final class ClientCertificateRequestAuthentication implements RequestAuthentication {

    private static final ELogger LOG = ELoggerFactory.getLogger(ClientCertificateRequestAuthentication.class);

    private final Provider<UsernameTransformation> usernameTransformation;
    private final Provider<CertificateValidityChecker> certificateValidityChecker;
    private final Provider<UserAttributeExtractor> providedUsernameExtractor;
    private final Provider<ClientCertificateAuthenticationSettings> settings;
    /**
     * Receives only the invalid-certificate message; successful extractions go to the debug log.
     */
    private final SigningLogger signingLogger;

    @Inject
    public ClientCertificateRequestAuthentication(
            Provider<UsernameTransformation> usernameTransformation,
            Provider<CertificateValidityChecker> certificateValidityChecker,
            Provider<UserAttributeExtractor> providedUsernameExtractor,
            Provider<ClientCertificateAuthenticationSettings> settings,
            SigningLogger signingLogger) {
        this.usernameTransformation = usernameTransformation;
        this.certificateValidityChecker = certificateValidityChecker;
        this.providedUsernameExtractor = providedUsernameExtractor;
        this.settings = settings;
        this.signingLogger = signingLogger;
    }

    @Override
    public Optional<AuthenticationResult> extractCredentialAndAuthenticate(Request request) {

        // Having no certificate is reported as empty rather than as a failed result, so the
        // request is simply not handled here.
        Optional<X509Certificate> clientCertificate = request.extractCertificate();
        if (clientCertificate.isEmpty()) {
            return Optional.empty();
        }
        Optional<ProvidedUsername> providedUsername = providedUsernameExtractor.get()
                .extractUserAttribute(clientCertificate.get());
        // A certificate without the configured username attribute is likewise treated as not
        // applicable, not as a failure.
        if (providedUsername.isEmpty()) {
            return Optional.empty();
        }

        // The transformation runs before the validity check so that the failure log and the failed
        // result can already name the user.
        UserId transformedUserId = TransformWithLogContextUpdate.transformAndUpdateLogContext(
                usernameTransformation.get(), providedUsername.get());
        // The identity keeps both the transformed id and the original provided username.
        UserIdentity userIdentity = new UserIdentity(transformedUserId, providedUsername.get());

        var failure = certificateValidityChecker.get().getViolation(clientCertificate.get());
        // An invalid certificate yields a failed result rather than empty, with retryPossible true
        // and a failed CERTIFICATE factor usage recorded.
        if (failure.isPresent()) {
            // The user id is passed through logSafeQuote before it goes into the signing log.
            signingLogger.log("Invalid certificate for extracted username %s: %s",
                    LogUtil.logSafeQuote(transformedUserId), failure.get());
            return Optional.of(AuthenticationResultImpl.failedAuthenticationWithFactorCheck(userIdentity, true,
                    AuthenticationFactorUsageImpl.failedFactorUsage(KnownAuthenticationFactor.CERTIFICATE)));
        }

        LOG.debug(String.format("Successfully extracted username %s from certificate attribute %s.",
                LogUtil.logSafeQuote(userIdentity.id()),
                LogUtil.quote(settings.get().providedUsernameAttribute())));
        // The authentee gets an empty role set and empty context data; nothing beyond the username
        // is taken from the certificate here.
        return Optional.of(AuthenticationResultImpl.successfulAuthenticationWithFactorCheck(
                new AuthenteeImpl(userIdentity, Collections.emptySet(), ContextDataImpl.emptyContextData()),
                AuthenticationFactorUsageImpl.succeededFactorUsage(KnownAuthenticationFactor.CERTIFICATE)));
    }
}
