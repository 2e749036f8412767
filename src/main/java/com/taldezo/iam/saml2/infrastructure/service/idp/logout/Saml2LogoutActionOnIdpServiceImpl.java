/*
 * Decides what the IdP does at logout, based on which single-logout state the flow federation
 * session is in. performSloAction takes one of three paths. An SP-initiated SLO on the IdP only
 * gets temporary logout credentials. Any other SLO already in progress falls back to terminating
 * the federation session locally. With no SLO in progress, the session is marked for IdP-initiated
 * SLO and cached under a new id, and an absolute SLO-init URI carrying that id is stored as a user
 * session attribute. The two SLO paths write the same message to the signing and helpdesk logs.
 */
package com.taldezo.iam.saml2.infrastructure.service.idp.logout;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2IdpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.logout.Saml2ClearGatewaySessionOnSloSetting;
import com.taldezo.iam.saml2.domain.model.logout.Saml2SloRedirectLogoutPropagationAttribute;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.service.Saml2FlowFederationSessionTerminationService;
import com.taldezo.iam.saml2.domain.service.Saml2SloCredentialService;
import com.taldezo.iam.saml2.domain.service.idp.logout.Saml2LogoutActionOnIdpService;
import com.taldezo.iam.saml2.infrastructure.idp.Saml2IdpJerseyUrls;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2IdpInitiatedSloFederationSessionCache;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Optional;

public final class Saml2LogoutActionOnIdpServiceImpl implements Saml2LogoutActionOnIdpService {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2LogoutActionOnIdpServiceImpl.class);

    /**
     * Query parameter carrying the cached SLO id, giving a URI of the form SLO_INIT_URI path plus
     * "?id=" and the id value.
     */
    private static final String IDP_INITIATED_SLO_ID_PARAMETER_NAME = "id";

    private final Provider<UserSession> userSession;
    private final Provider<AbsoluteExternalViewUriFactory> absoluteExternalViewUriFactory;
    private final Provider<Saml2SloCredentialService> sloCredentialService;
    private final Provider<Saml2IdpInitiatedSloFederationSessionCache> idpInitiatedSloCache;
    private final Provider<Saml2FlowFederationSessionTerminationService> federationSessionTerminationService;
    private final Provider<Saml2ClearGatewaySessionOnSloSetting> clearGatewaySessionOnSloSetting;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    Saml2LogoutActionOnIdpServiceImpl(Provider<UserSession> userSession,
                                      Provider<AbsoluteExternalViewUriFactory> absoluteExternalViewUriFactory,
                                      Provider<Saml2SloCredentialService> sloCredentialService,
                                      Provider<Saml2IdpInitiatedSloFederationSessionCache> idpInitiatedSloCache,
                                      Provider<Saml2FlowFederationSessionTerminationService> federationSessionTerminationService,
                                      Provider<Saml2ClearGatewaySessionOnSloSetting> clearGatewaySessionOnSloSetting,
                                      SigningLogger signingLogger,
                                      HelpdeskLogger helpdeskLogger) {
        this.userSession = userSession;
        this.absoluteExternalViewUriFactory = absoluteExternalViewUriFactory;
        this.sloCredentialService = sloCredentialService;
        this.idpInitiatedSloCache = idpInitiatedSloCache;
        this.federationSessionTerminationService = federationSessionTerminationService;
        this.clearGatewaySessionOnSloSetting = clearGatewaySessionOnSloSetting;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public void performSloAction(FlowFederationSession federationSession) {

        // This state is checked first, so it takes precedence over the generic in-progress branch
        // below.
        if (federationSession.isSpInitiatedSingleLogoutInProgressOnIdp()) {
            spInitiatedSloAction(federationSession);
        } else if (federationSession.isSingleLogoutInProgress()) {
            // logSloAlreadyInProgress throws FailureException for NO_SLO_IN_PROGRESS, so it must
            // only be called after isSingleLogoutInProgress returned true.
            logSloAlreadyInProgress(federationSession);
            localLogoutAction(federationSession);
        } else {
            idpInitiatedSloAction(federationSession);
        }
    }

    private void localLogoutAction(FlowFederationSession federationSession) {
        federationSessionTerminationService.get().terminateSession();
        logLocalLogout(federationSession.getAuthenticatedUserId());
    }

    private void spInitiatedSloAction(FlowFederationSession federationSession) {
        setTemporaryLogoutCredentials(federationSession);
        logSloInit("SP", federationSession.getAuthenticatedUserId());
    }

    private void idpInitiatedSloAction(FlowFederationSession federationSession) {
        // The session must be marked before it is saved, so that the cached copy carries the
        // IdP-initiated flag that the start-SLO service later checks with
        // isIdpInitiatedSingleLogoutInProgressOnIdp.
        federationSession.setIdpInitiatedSingleLogoutInProgressOnIdp();
        Saml2IdpInitiatedSloId sloId = idpInitiatedSloCache.get().save(federationSession);
        addSloRedirectLogoutPropagationAttribute(sloId);
        setTemporaryLogoutCredentials(federationSession);
        logSloInit("IdP", federationSession.getAuthenticatedUserId());
    }

    private void setTemporaryLogoutCredentials(FlowFederationSession federationSession) {
        // If the setting clears the gateway session, a temporary credential is added. Otherwise
        // the session is told to keep the gateway session and the credential is set with
        // setTemporaryLogoutCredential instead.
        if(clearGatewaySessionOnSloSetting.get().isClearSession()){
            sloCredentialService.get().addTemporaryLogoutCredential();
        } else{
            federationSession.doNotClearGatewaySessionOnSlo();
            sloCredentialService.get().setTemporaryLogoutCredential();
        }
    }

    private void addSloRedirectLogoutPropagationAttribute(Saml2IdpInitiatedSloId sloId) {
        URI sloRedirectUri = createLogoutPropagationUri(sloId);
        userSession.get().addUserSessionAttribute(new Saml2SloRedirectLogoutPropagationAttribute(sloRedirectUri));
    }

    private URI createLogoutPropagationUri(Saml2IdpInitiatedSloId sloId) {
        // The relative SLO-init path plus the id query is built first and only then made absolute
        // by the external view URI factory.
        return absoluteExternalViewUriFactory.get().createAbsoluteUri(
                UriBuilder.fromUri(Saml2IdpJerseyUrls.SLO_INIT_URI.path())
                        .queryParam(IDP_INITIATED_SLO_ID_PARAMETER_NAME, sloId.value())
                        .build());
    }

    private void logSloAlreadyInProgress(FlowFederationSession federationSession) {
        // The switch covers every enum constant. A NO_SLO_IN_PROGRESS value here breaks the
        // caller's precondition and fails the logout.
        String sloType = switch (federationSession.getSingleLogoutInProgress()) {
            case NO_SLO_IN_PROGRESS -> throw new FailureException("Mandatory logout in progress absent");
            case SP_INITIATED_ON_SP -> "SP-initiated SLO on IAM as SP";
            case SP_INITIATED_ON_IDP -> "SP-initiated SLO on IAM as IdP";
            case IDP_INITIATED_ON_SP -> "IdP-initiated SLO on IAM as SP";
            case IDP_INITIATED_ON_IDP -> "IdP-initiated SLO on IAM as IdP";
        };
        LOG.info(String.format("SAML 2.0 SLO on IdP: An %s is already in progress.", sloType));
    }

    private void logLocalLogout(Optional<UserId> userId) {
        // A present id becomes "user" followed by the quoted id; an absent one yields "unknown
        // user", giving "...local logout for unknown user."
        String message = String.format(
                "Terminating federation session and performing local logout for %s.",
                userId.map(id -> String.format("user %s", LogUtil.logSafeQuote(id)))
                        .orElse("unknown user")
        );
        LOG.debug(message);
    }

    private void logSloInit(String initiationType, Optional<UserId> userId) {
        String message = String.format(
                "SAML 2.0 %s-initiated SLO on IdP: performing SLO for %s.",
                initiationType,
                userId.map(id -> String.format("user %s", LogUtil.logSafeQuote(id)))
                        .orElse("unknown user")
        );
        // The same text goes to the signing and helpdesk logs, for example "SAML 2.0 IdP-initiated
        // SLO on IdP: performing SLO for unknown user."; the helpdesk entry gets a null user when
        // no id is known.
        signingLogger.log(message);
        helpdeskLogger.log(userId.orElse(null), message);
    }
}
