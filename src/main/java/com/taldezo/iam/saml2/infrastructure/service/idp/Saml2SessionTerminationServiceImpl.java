package com.taldezo.iam.saml2.infrastructure.service.idp;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.domain.service.SessionService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * SAML2 Session termination service implementation.
 */
public final class Saml2SessionTerminationServiceImpl implements Saml2SessionTerminationService {
    /**
     * Both services are fetched through their providers at each termination.
     */
    private final Provider<AirlockControlCookieService> controlCookieService;
    private final Provider<SessionService> sessionService;

    /**
     * Constructor. Participating in CDI.
     *
     * @param controlCookieService airlock control cookie service
     * @param sessionService provider for the core {@link SessionService}
     */
    @Inject
    public Saml2SessionTerminationServiceImpl(
            Provider<AirlockControlCookieService> controlCookieService,
            Provider<SessionService> sessionService) {
        this.controlCookieService = controlCookieService;
        this.sessionService = sessionService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void terminateSessionsUsingClear() {
        // The Airlock session is cleared right away. The IAM session is only marked to end when
        // the REST request finishes, so later code in the same request still has access to it.
        controlCookieService.get().clearAirlockSession();
        sessionService.get().terminateSessionAtEndOfRestRequest();
    }
}
