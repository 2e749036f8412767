package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.login.app.misc.util.ServletConfigUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Optional;

/**
 * Terminates the Airlock session by setting an Airlock control cookie.
 */
public class OneShotLogoutServlet extends ExceptionWrapperServlet {

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response, ConfigurationContext context) throws Exception {
        // The control cookie is added before the session check. Without a gateway configuration no
        // cookie is sent.
        terminateAirlockSession(response, context);

        // if the logout is used without an active user session, invalidate the newly created session
        HttpSession httpSession = request.getSession(false);
        // logRequestStart is not overridden here, so a request arriving without a session gets one
        // from the base class. That session is new here and is invalidated.
        if (httpSession != null && httpSession.isNew()) {
            // hint: new HTTP session for logout is handled by method logRequestStart()
            httpSession.invalidate();
        }
    }

    // Sends an Airlock control cookie that terminates the session, if a gateway is configured.
    private static void terminateAirlockSession(HttpServletResponse response, ConfigurationContext context) {
        Optional<AirlockGatewayConfig> alConfig = ServletConfigUtils.findGatewayConfig(context);
        if (alConfig.isEmpty()) {
            return;
        }

        AirlockControlCookie ac = new AirlockControlCookie();
        // The same cookie carries both instructions: terminate the session and force a new session
        // ID.
        ac.terminateSession();
        ac.forceNewSessionId();
        // The cookie name comes from the gateway configuration.
        response.addCookie(ac.getControlCookie(alConfig.get().getControlCookieName()));

        // write the control cookie value to the audit log
        AuditLogger.log(OneShotLogoutServlet.class, LogTypes.SET_AIRLOCK_CONTROL_COOKIE,
            "Setting Airlock control cookie (value): \"" + ac.getCookieValue() + "\"");
    }

}
