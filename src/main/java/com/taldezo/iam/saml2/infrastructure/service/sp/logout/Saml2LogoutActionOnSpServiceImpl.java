/*
 * Decides what logging out means for a user's federation session when this server acts as a SAML
 * 2.0 SP. performSloAction checks, in order: whether SLO on SPs is enabled in the optional SAML
 * config, whether an IdP-initiated SLO is running, and whether any other SLO is running; otherwise
 * it starts an SP-initiated SLO. Local logout terminates the federation session at once. The
 * IdP-initiated case only logs and leaves termination for after the library processes the logout
 * request. The SP-initiated case flags the session, caches it under a new ID and stores a redirect
 * URI to the SLO init endpoint as a user session attribute. Outcomes go to the debug log, or to
 * the signing and helpdesk logs.
 */
package com.taldezo.iam.saml2.infrastructure.service.sp.logout;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.saml2.infrastructure.sp.Saml2SpJerseyUrls.SLO_INIT_URI;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.domain.model.logout.Saml2SloRedirectLogoutPropagationAttribute;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpInitiatedSloId;
import com.taldezo.iam.saml2.domain.service.Saml2FlowFederationSessionTerminationService;
import com.taldezo.iam.saml2.domain.service.sp.logout.Saml2LogoutActionOnSpService;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2SpInitiatedSloFederationSessionCache;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Optional;

public final class Saml2LogoutActionOnSpServiceImpl implements Saml2LogoutActionOnSpService {

  private static final ELogger LOG = ELoggerFactory.getLogger(Saml2LogoutActionOnSpServiceImpl.class);
  /**
   * Query parameter name that carries the SP-initiated SLO ID in the propagation URI.
   */
  private static final String SP_INITIATED_SLO_ID_PARAMETER_NAME = "id";

  private final Provider<UserSession> userSession;
  private final Provider<AbsoluteExternalViewUriFactory> absoluteExternalViewUriFactory;
  /**
   * An absent config means SLO on SPs is treated as disabled.
   */
  private final Provider<Optional<SamlConfig>> samlConfig;
  private final Provider<Saml2SpInitiatedSloFederationSessionCache> spInitiatedSloCache;
  private final Provider<Saml2FlowFederationSessionTerminationService> federationSessionTerminationService;
  private final SigningLogger signingLogger;
  private final HelpdeskLogger helpdeskLogger;

  @Inject
  Saml2LogoutActionOnSpServiceImpl(
      Provider<UserSession> userSession,
      Provider<AbsoluteExternalViewUriFactory> absoluteExternalViewUriFactory,
      Provider<Optional<SamlConfig>> samlConfig,
      Provider<Saml2SpInitiatedSloFederationSessionCache> spInitiatedSloCache,
      Provider<Saml2FlowFederationSessionTerminationService> federationSessionTerminationService,
      SigningLogger signingLogger,
      HelpdeskLogger helpdeskLogger
  ) {
    this.userSession = userSession;
    this.absoluteExternalViewUriFactory = absoluteExternalViewUriFactory;
    this.samlConfig = samlConfig;
    this.spInitiatedSloCache = spInitiatedSloCache;
    this.federationSessionTerminationService = federationSessionTerminationService;
    this.signingLogger = signingLogger;
    this.helpdeskLogger = helpdeskLogger;
  }

  /**
   * Order matters here. An IdP-initiated SLO is checked before the general in-progress test, so
   * that such a session is only logged and is not terminated through localLogoutAction.
   */
  @Override
  public void performSloAction(FlowFederationSession federationSession) {
    // With SLO disabled, the federation session is simply ended, whatever its SLO state.
    if (!shouldPerformSloOnSp()) {
      localLogoutAction(federationSession);
      return;
    }

    if (federationSession.isIdpInitiatedSingleLogoutInProgressOnSp()) {
      idpInitiatedSloAction(federationSession);
      return;
    }

    // Any other SLO already running is logged by its type and then ends in a local logout instead
    // of a new SLO being started.
    if (federationSession.isSingleLogoutInProgress()) {
      logSloAlreadyInProgress(federationSession);
      localLogoutAction(federationSession);
      return;
    }

    spInitiatedSloAction(federationSession);
  }

  /**
   * Example: Optional.empty(), or a config whose isSingleLogoutEnabledOnSps is false, both yield
   * false.
   */
  private boolean shouldPerformSloOnSp() {
    return samlConfig.get()
        .map(SamlConfig::isSingleLogoutEnabledOnSps)
        .orElse(false);
  }

  private void localLogoutAction(FlowFederationSession federationSession) {
    federationSessionTerminationService.get().terminateSession();
    logLocalLogout(federationSession.getAuthenticatedUserId());
  }

  private void idpInitiatedSloAction(FlowFederationSession federationSession) {
    // The federation session invalidation will be done after the SAML 2.0 Library has processed the logout request.
    logSloInit("IdP", federationSession.getAuthenticatedUserId());
  }

  /**
   * The flag is set before save so that the cached session records SP-initiated SLO. The cache
   * returns the ID that the propagation URI then carries.
   */
  private void spInitiatedSloAction(FlowFederationSession federationSession) {
    federationSession.setSpInitiatedSingleLogoutInProgressOnSp();
    var sloId = spInitiatedSloCache.get().save(federationSession);
    addSloRedirectLogoutPropagationAttribute(sloId);

    logSloInit("SP", federationSession.getAuthenticatedUserId());
  }

  private void addSloRedirectLogoutPropagationAttribute(Saml2SpInitiatedSloId sloId) {
    var sloRedirectUri = createLogoutPropagationUri(sloId);
    userSession.get().addUserSessionAttribute(new Saml2SloRedirectLogoutPropagationAttribute(sloRedirectUri));
  }

  /**
   * Builds SLO_INIT_URI's path with id set to the SLO ID value as a relative URI, then makes it
   * absolute through the external view URI factory.
   */
  private URI createLogoutPropagationUri(Saml2SpInitiatedSloId sloId) {
    return absoluteExternalViewUriFactory.get().createAbsoluteUri(
        UriBuilder.fromUri(SLO_INIT_URI.path())
            .queryParam(SP_INITIATED_SLO_ID_PARAMETER_NAME, sloId.value())
            .build()
    );
  }

  /**
   * The NO_SLO_IN_PROGRESS branch throws FailureException; performSloAction calls this method only
   * after isSingleLogoutInProgress returned true. Example: IDP_INITIATED_ON_IDP logs "An
   * IdP-initiated SLO on IAM as IdP is already in progress."
   */
  private void logSloAlreadyInProgress(FlowFederationSession federationSession) {
    String sloType = switch (federationSession.getSingleLogoutInProgress()) {
      case SP_INITIATED_ON_SP -> "SP-initiated SLO on IAM as SP";
      case SP_INITIATED_ON_IDP -> "SP-initiated SLO on IAM as IdP";
      case IDP_INITIATED_ON_SP -> "IdP-initiated SLO on IAM as SP";
      case IDP_INITIATED_ON_IDP -> "IdP-initiated SLO on IAM as IdP";
      case NO_SLO_IN_PROGRESS -> throw new FailureException("Mandatory logout in progress absent");
    };

    LOG.info(String.format("SAML 2.0 SLO on SP: An %s is already in progress.", sloType));
  }

  /**
   * Logged only at debug level; an empty user ID yields "unknown user".
   */
  private void logLocalLogout(Optional<UserId> userId) {
    String message = String.format(
        "Terminating federation session and performing local logout for %s.",
        userId.map(id -> String.format("user %s", logSafeQuote(id)))
            .orElse("unknown user")
    );

    LOG.debug(message);
  }

  /**
   * Example: initiationType "SP" with no user gives "SAML 2.0 SP-initiated SLO on SP: performing
   * SLO for unknown user.". The same message goes to both the signing log and the helpdesk log,
   * with the helpdesk log receiving a null user ID when the user is unknown.
   */
  private void logSloInit(String initiationType, Optional<UserId> userId) {
    String message = String.format(
        "SAML 2.0 %s-initiated SLO on SP: performing SLO for %s.",
        initiationType,
        userId.map(id -> String.format("user %s", logSafeQuote(id))).orElse("unknown user")
    );

    signingLogger.log(message);
    helpdeskLogger.log(userId.orElse(null), message);
  }
}
