/*
 * Handles one-shot authentication for requests arriving through the gateway. It marks the
 * request's reporting channel, reads the one-shot settings and answers 404 when none are
 * configured. Otherwise it builds a OneShotContext from SSL session id, client IP, display
 * language and a freshly derived session id, picks a target application from the gateway cookies
 * and runs that application's workflow. Runtime failures become a 500 if the response is still
 * uncommitted, and any HTTP session created during the request is invalidated at the end, which is
 * why session creation in logRequestStart is suppressed.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.infrastructure.request.HttpServletRequestInformationServiceImpl;
import com.taldezo.iam.common.infrastructure.session.CachingCorrelationIdService;
import com.taldezo.iam.common.infrastructure.session.CorrelationIdServiceImpl;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.airlock.AirlockWAFEnvValues;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.infrastructure.reporting.RequestEnvironmentReportingDataProvider;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotAuthenticationConfig;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplication;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotAuthenticationWorkflow;
import com.taldezo.iam.login.app.misc.oneshot.OneShotContext;
import com.taldezo.iam.login.app.misc.session.UserSpecificRoleTimeoutCalculator;
import com.taldezo.iam.login.app.misc.util.ServletConfigUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.reporting.api.domain.model.data.Channel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Optional;

public class OneShotLoginServlet extends ExceptionWrapperServlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(OneShotLoginServlet.class);

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response, ConfigurationContext context) throws Exception {
        // Set before the try so the channel is recorded even for requests rejected with 404 or
        // failing later.
        RequestEnvironmentReportingDataProvider.requestEnvironmentReportingData().channel(Channel.ONE_SHOT);

        try {
            Optional<OneShotAuthenticationConfig> config = Loginapp.get(context).getOneShotSettings();
            // An empty Optional means the feature is switched off; the request is answered 404
            // without building a context or workflow.
            if (config.isEmpty()) {
                LOG.warn(LogTypes.AIRLOCK_ONESHOT, "Airlock One-Shot not configured, but still receiving requests");
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found");
                return;
            }
            // Argument order matters to the constructor: configuration context, SSL session id,
            // client IP address, display language, then session id.
            OneShotContext oneShotContext = new OneShotContext(context,
                    ServletConfigUtils.determineSslSessionId(request, context),
                    ServletConfigUtils.determineClientIpAddress(request, context).getIpAddress(),
                    ServletConfigUtils.determineDisplayLanguage(request, context),
                    determineSessionId(request));
            AirlockOneShotAuthenticationWorkflow workflow = createWorkflow(request, context, config.get());
            workflow.authenticate(request, response, oneShotContext);
        } catch (RuntimeException e) {
            LOG.warn(LogTypes.AIRLOCK_ONESHOT, "Exception during one-shot request", e);
            // Once the workflow has committed the response, the status can no longer be changed,
            // so the error is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            // getSession(false) never creates a session; only one created during this request, for
            // example through the session supplier used in determineSessionId or by the workflow,
            // is new and gets invalidated.
            HttpSession httpSession = request.getSession(false);
            if (httpSession != null && httpSession.isNew()) {
                // A session created during this request is not needed, so it is terminated.
                httpSession.invalidate();
            }
        }
    }

    private static SessionId determineSessionId(HttpServletRequest request) {
        // The correlation service reads request information from this request only and is given an
        // empty Optional supplier; the caching wrapper receives request::getSession, which may
        // create an HTTP session.
        CorrelationIdService correlationIdService = new CachingCorrelationIdService(
                () -> new CorrelationIdServiceImpl(
                        () -> request, () -> new HttpServletRequestInformationServiceImpl(() -> request),
                        Optional::empty),
                request::getSession);
        // A new session id is derived for every one-shot request rather than reusing an existing
        // one.
        return correlationIdService.determineNewSessionId();
    }

    @Override
    protected void logRequestStart(HttpServletRequest request) {
        // Do not create a session here: otherwise it would not be new later on and could not be invalidated.
    }

    private static AirlockOneShotAuthenticationWorkflow createWorkflow(HttpServletRequest request,
                                                            ConfigurationContext context,
                                                            OneShotAuthenticationConfig config) {
        // Fails with the given message when no gateway configuration is present, since the target
        // application is selected from gateway cookies.
        AirlockGatewayConfig wafConfig = ServiceConfigurationException.checkPresent(
                ServletConfigUtils.findGatewayConfig(context),
                "Airlock One-Shot needs a Airlock WAF configuration"
        );
        // Gateway environment values are taken from the request cookies using the gateway
        // configuration.
        AirlockWAFEnvValues wafEnv = new AirlockWAFEnvValues(request.getCookies(), wafConfig);
        LOG.debug("Starting Airlock One-Shot Authentication for original URL "
                + OneShotAuthenticationConfig.extractAccessedURL(wafEnv).orElse("<none>"));
        OneShotTargetApplication targetApp = config.selectTargetApplication(wafEnv);
        // The workflow receives role timeouts from the one-shot settings via the timeout
        // calculator.
        return targetApp.createWorkflow(wafConfig, context, new UserSpecificRoleTimeoutCalculator(config.getUserSpecificRoleTimeouts()));
    }
}
