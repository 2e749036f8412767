/*
 * Drives SAML 2.0 single logout started by the SP. It checks a UI logout resume URI against a
 * configured pattern, starts the logout request to the IdP from a cached federation session, and
 * processes the IdP's logout response. startSpInitiatedSlo reads the cached session once by its
 * SLO ID and writes it into the session repository. It then resolves the IdP and host SP entity
 * IDs from the session's NameID info key and passes them to the SAML library. Any failure on that
 * path cleans up sessions and returns the resume URI, so the caller can continue the logout in the
 * UI. The resume URI is validated both when it is stored and when it is read back.
 */
package com.taldezo.iam.saml2.infrastructure.service.sp.logout;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.service.Saml2LogoutResumeRedirectService;
import com.taldezo.iam.saml2.application.service.sp.Saml2SpInitiatedSloService;
import com.taldezo.iam.saml2.domain.model.Saml2MetaManager;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpMetaAlias;
import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpInitiatedSloId;
import com.taldezo.iam.saml2.infrastructure.service.sp.Saml2SpFederationLibrary;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2SpInitiatedSloFederationSessionCache;
import com.sun.identity.saml2.common.AccountUtils;
import com.sun.identity.saml2.common.NameIDInfoKey;
import com.sun.identity.saml2.common.SAML2Exception;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

/**
 * Implementation of {@link Saml2SpInitiatedSloService}
 */
public class Saml2SpInitiatedSloServiceImpl implements Saml2SpInitiatedSloService {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SpInitiatedSloServiceImpl.class);

    /**
     * Appended after the specific reason in every fallback warning logged by
     * cleanUpSessionAndLogSloInitWarning.
     */
    private static final String SLO_INIT_WARNING_MESSAGE = "Cannot forward control to IdP. Redirecting to UI logout resume URI in order to continue the logout procedure.";

    /**
     * Each dependency is held as a Provider and fetched with get() at every use, not once at
     * construction.
     */
    private final Provider<Pattern> uiLogoutResumeUriPattern;
    private final Provider<Saml2LogoutResumeRedirectService> logoutResumeRedirectService;
    private final Provider<Saml2SpInitiatedSloFederationSessionCache> federationSessionCache;
    private final Provider<FlowFederationSessionRepository> federationSessionRepository;
    private final Provider<Saml2SpFederationLibrary> library;
    private final Provider<Saml2MetaManager> metaManager;

    @Inject
    public Saml2SpInitiatedSloServiceImpl(Provider<Pattern> uiLogoutResumeUriPattern,
            Provider<Saml2LogoutResumeRedirectService> logoutResumeRedirectService,
            Provider<Saml2SpInitiatedSloFederationSessionCache> federationSessionCache,
            Provider<FlowFederationSessionRepository> federationSessionRepository,
            Provider<Saml2SpFederationLibrary> library,
            Provider<Saml2MetaManager> metaManager) {
        this.uiLogoutResumeUriPattern = uiLogoutResumeUriPattern;
        this.logoutResumeRedirectService = logoutResumeRedirectService;
        this.federationSessionCache = federationSessionCache;
        this.federationSessionRepository = federationSessionRepository;
        this.library = library;
        this.metaManager = metaManager;
    }

    @Override
    public URI validateAndStoreUiLogoutResumeUri(String uiLogoutResumeUriParameter) {
        // Validating first means an invalid parameter throws ViolationException and nothing is
        // stored.
        URI uiLogoutResumeUri = validateUiLogoutResumeUri(uiLogoutResumeUriParameter);
        logoutResumeRedirectService.get().storeUiLogoutResumeUri(uiLogoutResumeUri);
        return uiLogoutResumeUri;
    }

    @Override
    public URI retrieveAndValidateUiLogoutResumeUri() {
        // The URI is validated again because it may come from the relay state of the IdP's logout
        // response rather than from the value stored earlier.
        return validateUiLogoutResumeUri(retrieveUiLogoutUri().toASCIIString());
    }

    /**
     * An empty result means the library initiated the logout request. A present URI means
     * initiation failed, sessions were cleaned up, and the caller should redirect to that URI.
     */
    @Override
    public Optional<URI> startSpInitiatedSlo(Saml2SpInitiatedSloId saml2SpInitiatedSloId,
            URI validatedUiLogoutResumeUri) {

        // An unknown SLO ID only leads to a warning and a redirect, no exception is thrown.
        Optional<FlowFederationSession> flowFederationSession = federationSessionCache.get()
                .readOnce(saml2SpInitiatedSloId);
        if (flowFederationSession.isEmpty()) {
            return cleanUpSessionAndLogSloInitWarning("Unknown SP-initiated SLO ID received.",
                    validatedUiLogoutResumeUri);
        }

        try {
            // Writes the cached session into the user session. The repository throws
            // ViolationException if a session with a different ID is already stored, and that case
            // becomes the redirect fallback.
            federationSessionRepository.get().updateFederationSession(flowFederationSession.get());
        } catch (ViolationException e) {
            return cleanUpSessionAndLogSloInitWarning(e.getMessage(), validatedUiLogoutResumeUri);
        }

        try {
            // Throws FailureException when the info key is missing or unparsable; it is caught
            // below and turned into the fallback.
            EntityIds entityIds = resolveEntityIds(flowFederationSession.get());
            Saml2SpMetaAlias metaAlias = metaManager.get().spMetaAlias(entityIds.hostEntityId());
            // A false result from the library is treated like an exception: cleanup, warning, and
            // redirect to the resume URI.
            if (!library.get().initiateLogoutRequest(metaAlias, entityIds.idpEntityId(), validatedUiLogoutResumeUri)) {
                return cleanUpSessionAndLogSloInitWarning("SAML library was unable to successfully initiate the SLO.",
                        validatedUiLogoutResumeUri);
            }
        } catch (FailureException e) { // NOSONAR - no need to log
            return cleanUpSessionAndLogSloInitWarning(e.getMessage(), validatedUiLogoutResumeUri);
        }
        LOG.info("SAML 2.0 SP-initiated SLO on SP: Done initiating SLO.");
        return Optional.empty();
    }

    /**
     * Shared fallback: it cleans up sessions before logging, then returns the already validated
     * resume URI wrapped in an Optional.
     */
    private Optional<URI> cleanUpSessionAndLogSloInitWarning(String message, URI validatedUiLogoutResumeUri) {
        logoutResumeRedirectService.get().cleanupSessions();
        LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE,
                message + " - " + SLO_INIT_WARNING_MESSAGE);
        return Optional.of(validatedUiLogoutResumeUri);
    }

    @Override
    public void processSpInitiatedLogoutResponse(URI validatedUiLogoutResumeUri) {
        // Runs outside the try block. If a stored session has no SLO in progress, Validate.isTrue
        // throws IllegalArgumentException, and neither the library call nor the cleanup in finally
        // runs.
        ensureHasFederationSessionWithSloInProgress();
        try {
            library.get().processSpInitiatedLogoutResponse(validatedUiLogoutResumeUri);
            LOG.info("SAML 2.0 SP-initiated SLO on SP: Done processing response from IdP. SP-initiated SLO successfully completed.");
        } catch (FailureException e) { // NOSONAR - no need to log
            // A library failure is only logged, and the method still returns normally.
            LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, e.getMessage());
        } finally {
            // Cleanup runs both after success and after a FailureException from the library.
            logoutResumeRedirectService.get().cleanupSessions();
        }
    }

    private void ensureHasFederationSessionWithSloInProgress() {
        Optional<FlowFederationSession> session = federationSessionRepository.get().getFederationSession();
        // When no session exists, a new empty one is stored and marked as SP-initiated SLO in
        // progress on the SP. A response that arrives without a session therefore passes this
        // check.
        session.ifPresentOrElse(s -> Validate.isTrue(s.isSingleLogoutInProgress()),
                () -> federationSessionRepository.get().createNewFederationSession().setSpInitiatedSingleLogoutInProgressOnSp());
    }

    private URI retrieveUiLogoutUri() {
        // Lookup order: the URI stored in the session comes first, then the relay state of the
        // logout response. If both are empty, a ViolationException is thrown.
        Optional<URI> resumeUriFromFederationSession = logoutResumeRedirectService.get().getUiLogoutUriFromSession();
        if (resumeUriFromFederationSession.isPresent()) {
            return resumeUriFromFederationSession.get();
        }
        Optional<URI> resumeUriFromRelayState = library.get().relayStateUriFromLogoutResponse();
        if (resumeUriFromRelayState.isPresent()) {
            return resumeUriFromRelayState.get();
        }
        throw new ViolationException("SAML2 SP-initiated SLO: Logout resume URI could not be found.");
    }

    /**
     * Checks if the {@code uiLogoutResumeUriParameter} matches the configured UI logout resume URI pattern.
     *
     * @param uiLogoutResumeUriParameter
     *            the parameter that should point to the base URI of the UI
     *
     * @return the validated, absolute UI logout resume URI
     */
    private URI validateUiLogoutResumeUri(String uiLogoutResumeUriParameter) {
        // matches() requires the whole string to match the pattern, not just a substring of it.
        boolean valid = uiLogoutResumeUriPattern.get().matcher(uiLogoutResumeUriParameter).matches();
        if (!valid) {
            // Both the rejected value and the pattern go through logSafeQuote before they are
            // placed in the exception message.
            String message = String.format("SAML2 SP-initiated SLO: Validation of location parameter failed. "
                    + "Parameter value %s does not match the validation pattern %s.",
                    LogUtil.logSafeQuote(uiLogoutResumeUriParameter),
                    LogUtil.logSafeQuote(uiLogoutResumeUriPattern.get().pattern()));
            throw new ViolationException(message);
        }

        // The parameter matched the pattern, so build a URI from it
        URI uiLogoutResumeUri = UriBuilder.fromUri(uiLogoutResumeUriParameter).build();
        // Matching the pattern does not by itself guarantee an absolute URI. A pattern that
        // accepts a bare path such as "/logout" would pass the match but fail here.
        if (!uiLogoutResumeUri.isAbsolute()) {
            throw new ViolationException("SAML2 SP-initiated SLO: Logout resume URI must be absolute.");
        }
        return uiLogoutResumeUri;
    }

    private EntityIds resolveEntityIds(FlowFederationSession flowFederationSession) {
        // The NameID info key attribute holds both the remote IdP entity ID and the host SP entity
        // ID. Only this single value is read.
        Optional<String> infoKeyString = flowFederationSession.getOnlyValue(AccountUtils.getNameIDInfoKeyAttribute());

        Saml2IdpEntityId idpEntityId = null;
        Saml2SpEntityId hostEntityId = null;

        if (infoKeyString.isPresent()) {
            try {
                NameIDInfoKey nameIdInfoKey = NameIDInfoKey.parse(infoKeyString.get());

                idpEntityId = Saml2IdpEntityId.idpEntityId(nameIdInfoKey.getRemoteEntityID());
                hostEntityId = Saml2SpEntityId.spEntityId(nameIdInfoKey.getHostEntityID());
            } catch (SAML2Exception e) {
                // Parse errors are rethrown as FailureException so that startSpInitiatedSlo
                // handles them through its fallback.
                throw new FailureException("Error while parsing Info Key String" + e.getMessage(), e);
            }
        }
        // This covers a missing info key attribute. When parsing succeeds, both IDs are set, so
        // only the IdP ID needs checking.
        if (idpEntityId == null) {
            throw new FailureException("Unable to determine IDP entity ID during SLO.");
        }

        return new EntityIds(idpEntityId, hostEntityId);
    }

    private record EntityIds(Saml2IdpEntityId idpEntityId, Saml2SpEntityId hostEntityId) {
        // record that groups together the IDP entity ID and the host entity ID
    }

}
