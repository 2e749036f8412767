/*
 * Runs the IdP-initiated single logout on the IdP once the browser comes back with an SLO id, and
 * checks and stores the UI logout resume URI. startIdpInitiatedSlo looks up the federation session
 * in the SLO cache by id and checks that it is marked for IdP-initiated SLO. It then blocks REST
 * requests, persists the session, and asks the federation library to log out using the session's
 * first IDPMetaAlias value. Any missing data, wrong SLO state or finished logout ends in
 * cleanupSessionsAndRedirectToUiLogoutResumeUri. An empty result means the library has already
 * produced the response that sends the browser to the next SP.
 */
package com.taldezo.iam.saml2.infrastructure.service.idp.logout;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.saml2.application.service.Saml2LogoutResumeRedirectService;
import com.taldezo.iam.saml2.application.service.idp.Saml2IdpInitiatedStartSloService;
import com.taldezo.iam.saml2.domain.model.Saml2Binding;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2IdpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2IdpInitiatedSloFederationSessionCache;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Response;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2IdpFederationLibrary;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Collections;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * This implementation is used to start an IdP initiated single logout.
 */
public final class Saml2IdpInitiatedStartSloServiceImpl implements Saml2IdpInitiatedStartSloService {
    private static final ELogger LOG =
            ELoggerFactory.getLogger(Saml2IdpInitiatedStartSloServiceImpl.class);

    /**
     * Used only by isSloComplete to ask whether the SAML library has already handled the HTTP
     * response.
     */
    private final Provider<Saml2Response> response;
    private final Provider<Saml2LogoutResumeRedirectService> logoutResumeRedirectService;
    /**
     * Used only by getUserId for log context; updates go through federationSessionRepository
     * below, which has the same type.
     */
    private final Provider<FlowFederationSessionRepository> sessionRepository;
    private final Provider<Saml2IdpFederationLibrary> library;
    /**
     * The resume URI parameter must match this whole pattern before it is stored.
     */
    private final Provider<Pattern> uiLogoutResumeUriPattern;
    private final Provider<Saml2IdpInitiatedSloFederationSessionCache> federationSessionCache;
    private final Provider<FlowFederationSessionRepository> federationSessionRepository;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    Saml2IdpInitiatedStartSloServiceImpl(Provider<Saml2Response> response,
                                         Provider<Saml2LogoutResumeRedirectService> logoutResumeRedirectService,
                                         Provider<FlowFederationSessionRepository> sessionRepository,
                                         Provider<Saml2IdpFederationLibrary> library,
                                         Provider<Pattern> uiLogoutResumeUriPattern,
                                         Provider<Saml2IdpInitiatedSloFederationSessionCache> federationSessionCache,
                                         Provider<FlowFederationSessionRepository> federationSessionRepository,
                                         HelpdeskLogger helpdeskLogger) {
        this.response = response;
        this.logoutResumeRedirectService = logoutResumeRedirectService;
        this.sessionRepository = sessionRepository;
        this.library = library;
        this.uiLogoutResumeUriPattern = uiLogoutResumeUriPattern;
        this.federationSessionCache = federationSessionCache;
        this.federationSessionRepository = federationSessionRepository;
        this.helpdeskLogger = helpdeskLogger;

    }

    @Override
    public Optional<URI> startIdpInitiatedSlo(Saml2IdpInitiatedSloId sloId) {

        // The cached session is keyed by the SLO id that Saml2LogoutActionOnIdpServiceImpl put
        // into the SLO-init URI; an unknown id yields an empty Optional and the else branch.
        Optional<FlowFederationSession> session = federationSessionCache.get().readOnce(sloId);

        if (session.isPresent()) {
            // No SLO marked at all: there is nothing to propagate, so logout is finished locally
            // and the user is sent on.
            if (!session.get().isSingleLogoutInProgress()) {

                helpdeskLogger.log(this.getUserId(),
                        "Unable to do IdP-initiated SLO, either user's FlowFederationSession has not yet been marked for SLO," +
                                " or SLO has already been performed.");
                return Optional.of(logoutResumeRedirectService.get().cleanupSessionsAndRedirectToUiLogoutResumeUri());

            }
            // Another SLO type, such as an SP-initiated one, was started earlier and interrupted.
            // It is logged for the helpdesk and logout still completes through cleanup.
            if (!session.get().isIdpInitiatedSingleLogoutInProgressOnIdp()) {
                logWrongSloTypeInProgress();
                return Optional.of(logoutResumeRedirectService.get().cleanupSessionsAndRedirectToUiLogoutResumeUri());
            }
            // The flag is persisted before the library call so that requests arriving during the
            // SLO round trip see REST requests blocked.
            session.get().setBlockRestRequests(true);
            federationSessionRepository.get().updateFederationSession(session.get());

            // The attribute may be absent, which is treated as an empty list. Only the first value
            // is used, so a session with several aliases logs out via the first one.
            Optional<Saml2IdpMetaAlias> metaAlias = session.get()
                    .getValues("IDPMetaAlias")
                    .orElse(Collections.emptyList())
                    .stream()
                    .findFirst()
                    .map(Saml2IdpMetaAlias::idpMetaAlias);

            if (metaAlias.isEmpty()) {
                LOG.warn(LogTypes.REQUEST_ERROR, "SAML2 IdP SLO: No IDPMetaAlias found. Logging out.");
                return Optional.of(logoutResumeRedirectService.get().cleanupSessionsAndRedirectToUiLogoutResumeUri());
            }
            // The library reports which binding it used for the next SP; that binding decides
            // whether logout is already done.
            Saml2Binding sloBinding = library.get().doIdpInitiatedSlo(metaAlias.get());
            if (isSloComplete(sloBinding)) {
                return Optional.of(logoutResumeRedirectService.get().cleanupSessionsAndRedirectToUiLogoutResumeUri());
            }
            // Empty: the library has written a redirect to the next SP, so this service must not
            // send its own redirect.
            return Optional.empty();
        } else {
            helpdeskLogger.log(this.getUserId(),
                    "Unable to do IdP initiated SLO, user's FlowFederationSession not available anymore.");
            return Optional.of(logoutResumeRedirectService.get().cleanupSessionsAndRedirectToUiLogoutResumeUri());
        }
    }

    private void logWrongSloTypeInProgress() {
        helpdeskLogger.log(getUserId(),
                "Request received to do an IdP-initiated SLO (single logout) " +
                        "but another type of SLO has already been started on this session before. This looks like a " +
                        "different SLO process has been interrupted (e.g. a SAML SP failed to redirect the client back " +
                        "to us). Continuing logout.");
    }

    @Override
    public void validateAndStoreUiLogoutResumeUri(String uiLogoutResumeUriParameter) {
        // matches() requires the entire parameter to match the pattern, not just a substring of
        // it.
        boolean valid = uiLogoutResumeUriPattern.get().matcher(uiLogoutResumeUriParameter).matches();
        if (!valid) {
            String message = String.format(
                    "SAML2 Idp initiated SLO: Validation of location parameter failed. "
                            + "Parameter value %s does not match the validation pattern %s.",
                    LogUtil.logSafeQuote(uiLogoutResumeUriParameter),
                    LogUtil.logSafeQuote(uiLogoutResumeUriPattern.get().pattern()));
            // Both the rejected value and the pattern pass through logSafeQuote before they reach
            // the exception message.
            throw new ViolationException(message);
        }
        URI uiLogoutResumeUri = UriBuilder.fromUri(uiLogoutResumeUriParameter).build();
        // The pattern match alone does not guarantee an absolute URI, so a relative value that
        // matches the pattern is still rejected here.
        if (!uiLogoutResumeUri.isAbsolute()) {
            throw new ViolationException("SAML2 Idp initiated SLO: Logout resume URI must be absolute.");
        }
        logoutResumeRedirectService.get().storeUiLogoutResumeUri(uiLogoutResumeUri);
    }

    /**
     * Decide whether SLO is complete, based on the binding which the SAML federation library
     * used for redirecting to the next SP.
     *
     * @param sloBinding the binding which the SAML federation library used for redirecting to the next SP.
     * @return whether SLO is complete, i.e. the user should be redirected to the UI logout resume URI.
     */
    boolean isSloComplete(Saml2Binding sloBinding) {
        // With SOAP, SPs are logged out by back-channel messages and no browser redirect is
        // pending, so logout is complete. The binding name is compared case-insensitively.
        if ("urn:oasis:names:tc:SAML:2.0:bindings:SOAP".equalsIgnoreCase(sloBinding.value())) {
            LOG.info(EDefaultLogType.GENERIC_LOG_TYPE,
                    "SAML2 Idp initiated SLO: Successfully logged out user using SOAP messages.");
            return true;
        }
        // A non-SOAP binding with a response already written by the library means the browser is
        // being sent to another SP and must come back later.
        if (response.get().isHandledBySaml2Library()) {
            LOG.info(EDefaultLogType.GENERIC_LOG_TYPE,
                    "SAML2 Idp initiated SLO: Redirected to next SP for logout.");
            return false;
        }
        // Neither case applies: the library wrote no response, so the caller finishes with the
        // resume redirect.
        return true;
    }

    @Nullable
    private UserId getUserId() {
        return sessionRepository.get()
                .getFederationSession()
                .flatMap(FlowFederationSession::getAuthenticatedUserId)
                .orElse(null);
    }
}
