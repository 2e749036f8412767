/*
 * After a successful one-shot authentication, writes a gateway control cookie to the HTTP
 * response. The cookie carries the roles to propagate, either added to or replacing the session's
 * credentials depending on the gateway config. It also carries an audit token derived from the
 * session id and the user's name. Roles come from the target application's configured gateway
 * roles when that list is non-empty, otherwise from the user's granted roles.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot.impl;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.login.app.misc.configuration.targetapps.GenericTargetApplicationBase;
import com.taldezo.iam.login.app.misc.oneshot.AirlockMetaInformation;
import com.taldezo.iam.login.app.misc.oneshot.OneShotContext;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TargetApplicationBasedAirlockMetaInformation implements AirlockMetaInformation {


    private final GenericTargetApplicationBase targetApp;
    private final AirlockGatewayConfig          alConfig;


    public TargetApplicationBasedAirlockMetaInformation(GenericTargetApplicationBase targetApp,
            AirlockGatewayConfig alConfig) {
        this.alConfig = Preconditions.checkNotNull(alConfig);
        this.targetApp = Preconditions.checkNotNull(targetApp);
    }

    @Override
    public void addMetaInformationForSuccessfulAuthentication(HttpServletResponse response, Authentee authentee,
            OneShotContext context) {

        AirlockControlCookie airlockCookie = createAirlockCookie(authentee, context);
        // The assembled settings become a servlet Cookie under the name from the gateway config;
        // addCookie appends it to the response headers.
        Cookie cookie = airlockCookie.getControlCookie(alConfig.getControlCookieName());
        response.addCookie(cookie);
    }

// airlock cookie

    private AirlockControlCookie createAirlockCookie(Authentee authentee, OneShotContext context) {
        AirlockControlCookie cookie = new AirlockControlCookie();

        // The gateway setting picks the mode: add the roles to the credentials already on the
        // session, or replace them entirely.
        if (alConfig.mustAddCredentialsToSession()) {
            cookie.setAddCredentials(getRolesToPropagate(authentee));
        } else {
            cookie.replaceCredentials(getRolesToPropagate(authentee));
        }

        // The audit token value depends on the context's session id and the authentee's name, so
        // both must be available at this point.
        cookie.setAuditToken(alConfig.getAuditToken()
                .getAuditTokenValue(context.getSessionId().id(), authentee.getName()));

        return cookie;
    }

    private String[] getRolesToPropagate(Authentee authentee) {
        List<String> airlockCredentials = targetApp.getAirlockGatewayRoles();
        // A null or empty configured list falls back to the user's own roles; for example,
        // configured [] with granted [user, admin] propagates user and admin.
        if (!CollectionUtils.isEmpty(airlockCredentials)) {
            return airlockCredentials.toArray(new String[0]);
        } else {
            return authentee.getGrantedRoleNames();
        }
    }

}
