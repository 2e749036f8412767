/*
 * Reports authentication factor use and login outcomes to the injected Reporting, while recording
 * on the OAuth2ClientIdProvider the client ID that accompanied each factor attempt. Each report is
 * built with ReportingDataFactory and marked SUCCESS or FAILURE. A factor report that carries a
 * client ID must come before reportLoginSuccess, which promotes that provided ID to the
 * authenticated ID and throws FailureException if none was recorded. Because the provider rejects
 * a second, different client ID, all client-ID-carrying calls on one provider instance must use
 * the same ID.
 */
package com.taldezo.iam.oauth2.infrastructure.service.reporting;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactor;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactorDetail;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;

import jakarta.inject.Inject;

import static com.taldezo.iam.reporting.api.domain.model.data.Action.AUTHN_LOGIN;
import static com.taldezo.iam.reporting.api.domain.model.data.ActionStatus.FAILURE;
import static com.taldezo.iam.reporting.api.domain.model.data.ActionStatus.SUCCESS;
import static com.taldezo.iam.reporting.domain.model.ReportingDataFactory.dataForAction;
import static com.taldezo.iam.reporting.domain.model.ReportingDataFactory.dataForAuthnFactorUse;

/**
 * An OAuth2 reporting service that reports the details AS Centric is responsible for.
 *
 * <p>In case of a successful authentication, the provided client ID becomes the authenticated client ID.
 *
 * @see OAuth2ClientIdProvider
 */
public final class AsCentricOAuth2ReportingService implements OAuth2ReportingService {

    private final Reporting reporting;
    /**
     * Keeps the provided and authenticated client IDs between calls, so the order of calls on this
     * service matters; its own documentation says it is not thread-safe.
     */
    private final OAuth2ClientIdProvider clientIdProvider;

    @Inject
    public AsCentricOAuth2ReportingService(final Reporting reporting, final OAuth2ClientIdProvider clientIdProvider) {
        this.reporting = reporting;
        this.clientIdProvider = clientIdProvider;
    }

    @Override
    public void reportFactorUseSuccess(final OAuth2ClientId providedClientId, final AuthnFactor authnFactor) {
        // Recorded before reporting: if a different client ID was already provided,
        // FailureException is thrown here and the success event is never reported.
        clientIdProvider.setProvidedClientId(providedClientId);
        reporting.report(dataForAuthnFactorUse(authnFactor)
                             .status(SUCCESS)
                             .build());
    }

    @Override
    public void reportFactorUseSuccess(final OAuth2ClientId providedClientId, final AuthnFactorDetail authnFactorDetail) {
        clientIdProvider.setProvidedClientId(providedClientId);
        reporting.report(dataForAuthnFactorUse(authnFactorDetail)
                             .status(SUCCESS)
                             .build());
    }

    @Override
    public void reportFactorUseFailure(final AuthnFactor authnFactor) {
        // The overloads without a client ID only report and leave the provider's state untouched.
        reporting.report(dataForAuthnFactorUse(authnFactor)
                             .status(FAILURE)
                             .build());
    }

    @Override
    public void reportFactorUseFailure(final AuthnFactorDetail authnFactorDetail) {
        reporting.report(dataForAuthnFactorUse(authnFactorDetail)
                             .status(FAILURE)
                             .build());
    }

    @Override
    public void reportFactorUseFailure(final OAuth2ClientId providedClientId, final AuthnFactor authnFactor) {
        // Recording the client ID even on failure means a later call with a different ID on the
        // same provider is rejected.
        clientIdProvider.setProvidedClientId(providedClientId);
        reporting.report(dataForAuthnFactorUse(authnFactor)
                             .status(FAILURE)
                             .build());
    }

    @Override
    public void reportFactorUseFailure(
            final OAuth2ClientId providedClientId,
            final AuthnFactorDetail authnFactorDetail) {
        clientIdProvider.setProvidedClientId(providedClientId);
        reporting.report(dataForAuthnFactorUse(authnFactorDetail)
                             .status(FAILURE)
                             .build());
    }

    @Override
    public void reportLoginSuccess() {
        // The provided client ID becomes the authenticated client ID
        clientIdProvider.completeSuccessfulAuthentication();

        reporting.report(dataForAction(AUTHN_LOGIN)
                             .status(SUCCESS)
                             .build());
    }

    @Override
    public void reportLoginFailure() {
        // Login failure leaves the provided client ID in place without ever setting an
        // authenticated client ID.
        reporting.report(dataForAction(AUTHN_LOGIN)
                             .status(FAILURE)
                             .build());
    }

}
