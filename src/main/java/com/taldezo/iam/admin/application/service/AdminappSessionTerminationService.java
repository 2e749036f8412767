/*
 * Ends a user's sessions in two steps. First the Airlock session is ended through the control
 * cookie service, then the local session through the session service. The two public methods
 * differ only in the first step, which calls either terminate or clear on the cookie service.
 */
package com.taldezo.iam.admin.application.service;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.domain.service.SessionService;

import jakarta.inject.Inject;

public class AdminappSessionTerminationService implements SessionTerminationService
{
    private final AirlockControlCookieService controlCookieService;
    private final SessionService sessionService;

    @Inject
    public AdminappSessionTerminationService(AirlockControlCookieService controlCookieService,
                                             SessionService sessionService)
    {
        this.controlCookieService = controlCookieService;
        this.sessionService = sessionService;
    }

    @Override
    public void terminateSessions()
    {
        controlCookieService.terminateAirlockSession();
        sessionService.terminateSession();
    }

    /**
     * Keeps the same order as terminateSessions, but the Airlock side is cleared instead of
     * terminated.
     */
    public void terminateSessionsUsingClear()
    {
        controlCookieService.clearAirlockSession();
        sessionService.terminateSession();
    }
}
