/*
 * Forces a fresh session identifier in a fixed order: first the gateway control cookie when WAF
 * settings are bound, then the servlet container's session ID, then the nonce of the current IAM
 * session. Renewing the nonce only changes the session object. The new nonce reaches the client in
 * the cookie that updateSession writes later.
 */
package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.service.SessionIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.core.misc.SessionRenewalUtil;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public final class SessionIdServiceImpl implements SessionIdService {

    private final Provider<HttpServletRequest> request;
    private final Provider<AirlockControlCookieService> controlCookieService;
    private final Provider<Optional<WafSettings>> wafSettings;
    private final Provider<IamSessionService<?>> sessionService;
    private final Provider<IamSession> iamSession;

    @Inject
    public SessionIdServiceImpl(final Provider<HttpServletRequest> request,
                                final Provider<AirlockControlCookieService> controlCookieService,
                                final Provider<Optional<WafSettings>> wafSettings,
                                final Provider<IamSessionService<?>> sessionService,
                                final Provider<IamSession> iamSession) {
        this.request = request;
        this.controlCookieService = controlCookieService;
        this.wafSettings = wafSettings;
        this.sessionService = sessionService;
        this.iamSession = iamSession;
    }

    @Override
    public void forceNewSessionId() {
        // When no WAF settings are bound, the control cookie step is skipped, and only the
        // container session ID and the IAM nonce are renewed.
        if (wafSettings.get().isPresent()) {
            controlCookieService.get().forceNewSessionId();
        }
        SessionRenewalUtil.changeSessionId(request.get());
        // renewSessionNonce calls orElseThrow on the session's nonces, so this throws
        // NoSuchElementException if the current IAM session has none.
        sessionService.get().renewSessionNonce(iamSession.get());
    }

}
