/*
 * Runs the SAML 2.0 part of a logout. isApplicable reports whether the flow holds a federation
 * session. execute expects that session to exist, asks how it is used, and then either hands it to
 * the SP-side or IdP-side single logout service or simply terminates it when it has no usage.
 * Every collaborator is held as a Provider and resolved only when a method runs, so each call sees
 * the current flow-bound instances. Callers should check isApplicable before calling execute.
 */
package com.taldezo.iam.saml2.domain.service.logout;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.logoutaction.LogoutAction;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionUsage;
import com.taldezo.iam.saml2.domain.service.Saml2FlowFederationSessionTerminationService;
import com.taldezo.iam.saml2.domain.service.idp.logout.Saml2LogoutActionOnIdpService;
import com.taldezo.iam.saml2.domain.service.sp.logout.Saml2LogoutActionOnSpService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.function.Consumer;

import lombok.NonNull;

/**
 * Hosts initialization of IdP & SP Single Logout processing based on presence of
 * CDI-bound  {@link FlowFederationSession}. This raises flexibility in handling
 * user interaction in SLO with multiple providers.
 */
public final class Saml2LogoutAction implements LogoutAction {
    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2LogoutAction.class);
    /**
     * Each Provider is resolved with get() at call time, not at construction, so the action itself
     * keeps no flow state between calls.
     */
    private final Provider<FlowFederationSessionRepository> federationSessionRepository;
    private final Provider<FlowFederationSessionUsage> federationSessionUsage;
    private final Provider<Saml2LogoutActionOnIdpService> logoutActionServiceOnIdp;
    private final Provider<Saml2LogoutActionOnSpService> logoutActionServiceOnSp;
    private final Provider<Saml2FlowFederationSessionTerminationService> federationSessionTerminationService;

    @Inject
    Saml2LogoutAction(@NonNull Provider<FlowFederationSessionRepository> federationSessionRepository,
                      @NonNull Provider<FlowFederationSessionUsage> federationSessionUsage,
                      @NonNull Provider<Saml2LogoutActionOnIdpService> logoutActionServiceOnIdp,
                      @NonNull Provider<Saml2LogoutActionOnSpService> logoutActionServiceOnSp,
                      @NonNull Provider<Saml2FlowFederationSessionTerminationService> federationSessionTerminationService) {
        this.federationSessionRepository = federationSessionRepository;
        this.federationSessionUsage = federationSessionUsage;
        this.logoutActionServiceOnIdp = logoutActionServiceOnIdp;
        this.logoutActionServiceOnSp = logoutActionServiceOnSp;
        this.federationSessionTerminationService = federationSessionTerminationService;
    }


    /**
     * @return true only if a FlowFederationSession is available
     */
    @Override
    public boolean isApplicable() {
        // The repository is queried afresh on every call. Nothing is cached for execute, so
        // execute repeats the lookup itself.
        return federationSessionRepository.get().getFederationSession().isPresent();
    }

    /**
     * Sends SAML LogoutRequests / LogoutResponses per active service provider
     * sessions and notifies actions executed in further flow steps.
     */
    @Override
    public void execute() {
        // The session is missing here only if execute ran without isApplicable being true. That
        // case fails with a FailureException rather than being silently skipped.
        final FlowFederationSession federationSession = federationSessionRepository.get().getFederationSession()
                .orElseThrow(() -> new FailureException("Mandatory FlowFederationSession absent"));

        var federationSessionType = federationSessionUsage.get().usageOf(federationSession);
        // An empty usage means the session serves neither role, so there is nothing to send. The
        // session is terminated locally, and the method returns before any SLO service is
        // resolved.
        if (federationSessionType.isEmpty()) {
            // The user id is quoted with logSafeQuote when present. Otherwise the text reads
            // "unknown user".
            LOG.info(String.format("SAML 2.0 Single Logout: Terminating unused federation session for %s.",
                    federationSession.getAuthenticatedUserId()
                            .map(id -> String.format("user %s", LogUtil.logSafeQuote(id)))
                            .orElse("unknown user")));
            federationSessionTerminationService.get().terminateSession();
            return;
        }

        // The receiver of each method reference is evaluated when the reference is created, so
        // only the provider of the chosen branch is resolved. The switch has no default, so a new
        // usage value needs its own case to compile.
        final Consumer<FlowFederationSession> sloActionPerformer = switch (federationSessionType.get()) {
            case SP_ONLY -> logoutActionServiceOnSp.get()::performSloAction;
            case IDP_ONLY -> logoutActionServiceOnIdp.get()::performSloAction;
            case IDP_AND_SP -> {
                // only run SP actions if an SP SLO is currently in progress, otherwise continue with IDP SLO
                if (federationSession.isSingleLogoutInProgressOnSp()) {
                    LOG.info("SAML 2.0 SLO on SP: Continuing Single Logout (SLO) for IAM as SP on " +
                            "federation session which is used for both IAM as SP and IAM as IdP.");
                    yield logoutActionServiceOnSp.get()::performSloAction;
                } else {
                    yield logoutActionServiceOnIdp.get()::performSloAction;
                }
            }
        };

        // The chosen service gets the same session object that decided the branch.
        sloActionPerformer.accept(federationSession);
    }
}
