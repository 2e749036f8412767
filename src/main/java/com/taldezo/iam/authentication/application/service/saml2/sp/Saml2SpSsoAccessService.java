/*
 * Continues or starts an authentication flow once a SAML response has been stored in the user
 * session under a continuation ID. access loads the stored assertion data, and
 * determineSsoInitiator picks SP-initiated SSO when the session holds an SP-initiated SSO
 * attribute, otherwise IdP-initiated SSO, validating the response for that case. SP-initiated
 * responses go to the running flow's Saml2UserIdentifyingStep. IdP-initiated ones start a new flow
 * for an application chosen from the relay state, the SP's configured default or the global
 * default. The stored SSO attribute is removed on every exit from access unless the failure asks
 * for the running flow to be stopped and the response retried.
 */
package com.taldezo.iam.authentication.application.service.saml2.sp;

import static com.taldezo.iam.authentication.application.service.saml2.sp.Saml2SpSsoAccessService.SsoInitiator.IDP_INITIATED_SSO;
import static com.taldezo.iam.authentication.application.service.saml2.sp.Saml2SpSsoAccessService.SsoInitiator.SP_INITIATED_SSO;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.elog.api.ELoggerFactory.getLogger;
import static com.taldezo.iam.flow.domain.model.result.FlowResultImpl.withError;
import static com.taldezo.iam.login.domain.model.targetapp.TargetApplicationAccessForwardURI.targetApplicationAccessForwardURI;
import static com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE;

import com.taldezo.iam.authentication.application.service.ApplicationAccessService;
import com.taldezo.iam.authentication.application.service.targetapp.TargetApplicationRepository;
import com.taldezo.iam.authentication.domain.model.targetapp.TargetApplication;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;
import com.taldezo.iam.flow.domain.model.flow.OptionalFlow;
import com.taldezo.iam.flow.domain.model.result.FlowResultImpl;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.login.domain.model.targetapp.TargetApplicationAccessForwardURI;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.sp.Saml2AuthnRequestId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2InResponseTo;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoSessionAttribute;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoAssertionData;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoMetadata;
import com.taldezo.iam.saml2.domain.model.sp.step.Saml2IdpInitiatedSsoFlowAttribute;
import com.taldezo.iam.saml2.domain.model.sp.step.Saml2SpSsoSessionAttribute;
import com.taldezo.iam.saml2.domain.model.sp.step.Saml2UserIdentifyingStep;
import com.taldezo.iam.saml2.domain.service.Saml2FlowSpConfigService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

/**
 * Keeps no mutable state of its own; every collaborator is resolved through its Provider at the
 * moment of use, so each call works on whatever session and flow the providers yield then.
 */
public final class Saml2SpSsoAccessService {

  private static final ELogger LOG = getLogger(Saml2SpSsoAccessService.class);

  /**
   * Fields are never reassigned and are dereferenced with get() on each access rather than cached.
   */
  private final Provider<StepResultFactory> stepResultFactory;
  private final Provider<OptionalFlow> currentFlow;
  private final Provider<UserSession> userSession;
  private final Provider<ApplicationAccessService> applicationAccessService;
  private final Provider<Saml2FlowSpConfigService> spConfigService;
  private final Provider<TargetApplicationRepository> applicationRepository;

  @Inject
  @Builder
  Saml2SpSsoAccessService(@NonNull Provider<StepResultFactory> stepResultFactory,
                          @NonNull Provider<OptionalFlow> currentFlow,
                          @NonNull Provider<UserSession> userSession,
                          @NonNull Provider<ApplicationAccessService> applicationAccessService,
                          @NonNull Provider<Saml2FlowSpConfigService> spConfigService,
                          @NonNull Provider<TargetApplicationRepository> applicationRepository) {
    this.stepResultFactory = stepResultFactory;
    this.currentFlow = currentFlow;
    this.userSession = userSession;
    this.applicationAccessService = applicationAccessService;
    this.spConfigService = spConfigService;
    this.applicationRepository = applicationRepository;
  }

  /**
   * Continues the running flow or starts a new flow for a target application for the assertion identified by the
   * given ID. Decides whether to use SP-initiated SSO, IDP-initiated SSO, or neither (hard error).
   *
   * @param continuationId References a previous SAML SSO response.
   * @return The flow result
   */
  public FlowResult access(Saml2SpSsoContinuationId continuationId) {
    // Starts true so the finally block drops the SSO attribute on every path, including exceptions
    // thrown during validation; only the two retry cases below clear it.
    boolean removeContinuationId = true;
    try {
      // Empty both when no SSO attribute exists and when the stored one belongs to a different
      // continuation ID, so a replayed or stale ID lands here.
      Optional<Saml2SpSsoAssertionData> ssoSessionAttribute = getAssertionDataFromUserSession(continuationId);

      if (ssoSessionAttribute.isEmpty()) {
        return failDueToUnexpectedCall("No SSO session attribute found in user session for continuationId "
                                       + logSafeQuote(continuationId)); // hard error, ghost script/continuation usage
      }

      Result<SsoInitiator, FlowResult> determineInitiatorResult = determineSsoInitiator(ssoSessionAttribute.get());
      if (determineInitiatorResult.isFailure()) {
        // Only a failure carrying UNEXPECTED_CALL together with a next step keeps the stored
        // assertion; validateSpInitiatedSso produces that shape when InResponseTo is missing, by
        // reusing the flow's last result.
        if (shouldStopRunningFlowAndTryAgain(determineInitiatorResult.getFailure())) { // SP-Initiated SSO mixup
          removeContinuationId = false;
        }
        return determineInitiatorResult.getFailure();
      }

      // Switch expression over the enum with no default: adding an SsoInitiator constant will not
      // compile until a case is added here.
      FlowResult accessResult = switch (determineInitiatorResult.get()) {
        case SP_INITIATED_SSO -> accessForSpInitiatedSso(ssoSessionAttribute.get().assertionAttributes());
        case IDP_INITIATED_SSO -> accessForIdpInitiatedSso(ssoSessionAttribute.get().ssoMetadata(),
                                                           ssoSessionAttribute.get().assertionAttributes());
      };
      // This overload checks the initiator first, so a failed SP-initiated access never keeps the
      // continuation ID, while a failed IdP-initiated one with a next step does.
      if (shouldStopRunningFlowAndTryAgain(determineInitiatorResult, accessResult)) { // IDP-Initiated SSO failed
        removeContinuationId = false;
      }

      return accessResult;
    } finally {
      if (removeContinuationId) {
        // Removes by attribute class, not by continuation ID, so even on the mismatched-ID path
        // above the attribute that did not match is discarded too.
        userSession.get().removeUserSessionAttribute(Saml2SpSsoSessionAttribute.class);
      }
    }
  }

  private Optional<Saml2SpSsoAssertionData> getAssertionDataFromUserSession(
      Saml2SpSsoContinuationId continuationId
  ) {
    // Filters on continuation ID equality before unwrapping, so only the attribute written for
    // this exact continuation yields assertion data.
    return userSession.get()
              .findUserSessionAttribute(Saml2SpSsoSessionAttribute.class)
              .filter(s -> s.continuationId().equals(continuationId))
              .map(Saml2SpSsoSessionAttribute::assertionData);
  }

  /**
   * All four conditions must hold; a failure without a next step, or with any other error, counts
   * as final.
   */
  private boolean shouldStopRunningFlowAndTryAgain(FlowResult failure) {
    return failure.isFailed() &&
           failure.error().isPresent() &&
           failure.error().get().equals(GenericStepError.UNEXPECTED_CALL) &&
           failure.nextStep().isPresent();
  }

  /**
   * Calls get() on the result unguarded, which is valid only because access reaches this after
   * confirming the determination succeeded.
   */
  private boolean shouldStopRunningFlowAndTryAgain(Result<SsoInitiator, FlowResult> determineInitiatorResult,
                                                   FlowResult accessResult) {
    return determineInitiatorResult.get().equals(IDP_INITIATED_SSO) &&
           shouldStopRunningFlowAndTryAgain(accessResult);
  }

  /**
   * The choice rests solely on whether an SP-initiated SSO attribute exists in the session, not on
   * the response; the response's InResponseTo is checked afterwards against that choice.
   */
  private Result<SsoInitiator, FlowResult> determineSsoInitiator(Saml2SpSsoAssertionData ssoAttributes) {
    boolean spInitiatedSsoSession = userSession.get()
                                               .findUserSessionAttribute(Saml2SpInitiatedSsoSessionAttribute.class)
                                               .isPresent();
    if (spInitiatedSsoSession) {
      return validateSpInitiatedSso(ssoAttributes);
    } else {
      return validateIdpInitiatedSso(ssoAttributes);
    }
  }

  private Result<SsoInitiator, FlowResult> validateSpInitiatedSso(Saml2SpSsoAssertionData ssoAttributes) {
    // SP-initiated SSO needs the flow that sent the AuthnRequest; without it the response cannot
    // be continued.
    if (currentFlow.get().isEmpty()) {
      return Result.failure(failDueToUnexpectedCall(
          "SP-Initiated SSO: Expected to find a running authentication flow but none was found"
      ));
    }

    // Cannot be empty here because determineSsoInitiator calls this method only after finding the
    // attribute.
    Saml2SpInitiatedSsoSessionAttribute attribute = userSession.get()
                .findUserSessionAttribute(Saml2SpInitiatedSsoSessionAttribute.class)
                .orElseThrow();
    // A missing request ID throws instead of returning a failure; access still removes the SSO
    // attribute in its finally block.
    Saml2AuthnRequestId authnRequestId = attribute.authnRequestId()
            .orElseThrow(() -> new FailureException("AuthnRequest ID not present in user session."));
    // The request ID is consumed before the response is checked, so it matches at most one
    // response: a second response for the same request throws above, and the ID is gone even when
    // a later check fails.
    userSession.get().addUserSessionAttribute(attribute.withoutAuthnRequestId()); // one-time access

    Optional<Saml2InResponseTo> inResponseTo = ssoAttributes.ssoMetadata().inResponseTo();
    if (inResponseTo.isEmpty()) {
      LOG.warn(FEDERATION_LIBRARY_MESSAGE, "SP-Initiated SSO: Response from IDP does not contain 'InResponseTo' " +
                                           "attribute. Aborting local flow and switching to IDP-initiated SSO.");
      // Built from the running flow's last result rather than via failDueToUnexpectedCall, which
      // keeps that result's next step and so triggers the retry branch in access.
      return Result.failure(withError(currentFlow.get().get().lastResult(), GenericStepError.UNEXPECTED_CALL));
    }

    // InResponseTo is known to be present here, so the match reduces to comparing the two raw
    // values.
    if (! hasRequestIdMatchingInResponseTo(authnRequestId, inResponseTo)) {
      logWrongInResponseTo(authnRequestId, inResponseTo);
      return Result.failure(failDueToUnexpectedCall(
          "SP-Initiated SSO: SAMLResponse is not a response to the previous authentication request"
      ));
    }

    // Compares the SP entity ID recorded with the AuthnRequest against the one in the assertion
    // attributes; the IdP-initiated check reads the entity ID from the SSO metadata instead.
    if (! attribute.spEntityId().equals(ssoAttributes.assertionAttributes().spEntityId())) {
      return Result.failure(failDueToUnexpectedCall(
          "SP-Initiated SSO: expected SAMLResponse for SP entity ID %s but got %s".formatted(
              logSafeQuote(attribute.spEntityId()),
              logSafeQuote(ssoAttributes.assertionAttributes().spEntityId())
          )
      ));
    }

    return Result.result(SP_INITIATED_SSO);
  }

  private Result<SsoInitiator, FlowResult> validateIdpInitiatedSso(Saml2SpSsoAssertionData ssoAttributes) {
    // An unsolicited response must not name a request; an InResponseTo without a matching
    // SP-initiated session attribute means the request state here was lost or never existed.
    if (ssoAttributes.ssoMetadata().inResponseTo().isPresent()) {
      return Result.failure(failDueToUnexpectedCall(
          "IdP-Initiated SSO: SAMLResponse is a response to an SP-initiated AuthnRequest"
      ));
    }
    // do not allow receiving SAMLResponses for service providers that are not configured
    Saml2SpEntityId spEntityId = ssoAttributes.ssoMetadata().spEntityId();
    // Only SPs with a flow SP configuration may receive unsolicited responses; the same
    // configuration later supplies the SP's default application.
    if (spConfigService.get().findFlowSpConfig(spEntityId).isEmpty()) {
      return Result.failure(failDueToUnexpectedCall(
          "IdP-Initiated SSO: No flow SP was configured for entity ID " + logSafeQuote(spEntityId)
      ));
    }

    return Result.result(IDP_INITIATED_SSO);
  }

  /**
   * Compares underlying values, e.g. request ID "_a1" and InResponseTo "_a1" give true, "_a2"
   * gives false, and an empty InResponseTo gives false.
   */
  private boolean hasRequestIdMatchingInResponseTo(Saml2AuthnRequestId authnRequestId,
                                                   Optional<Saml2InResponseTo> inResponseTo) {
    return inResponseTo
        .map(id -> authnRequestId.value().equals(id.value()))
        .orElse(false);
  }

  private FlowResult accessForSpInitiatedSso(Saml2SpAssertionAttributes attributes) {
    // The current flow is known to exist because validateSpInitiatedSso rejected the empty case;
    // execute hands the assertion attributes to the flow's Saml2UserIdentifyingStep.
    return currentFlow.get().get().execute(step -> step.identify(attributes), Saml2UserIdentifyingStep.class);
  }

  private FlowResult accessForIdpInitiatedSso(Saml2SpSsoMetadata metadata, Saml2SpAssertionAttributes attributes) {
    // Resolved before starting the flow so the chosen application and any relay-state URI are
    // fixed for the session callback below.
    var flowApplicationId = determineFlowApplicationId(metadata);
    // The callback seeds the new flow's session: the assertion attributes, a red flag requiring
    // the user-identifying step, and optionally a forward URI from the relay state.
    return applicationAccessService.get().startNewFlowForApplication(
        flowApplicationId.applicationId(),
        session -> {
          addAssertionAttributesToFlowSession(session, attributes);
          raiseIdpInitiatedSsoIdentifyRequiredRedFlag(session);
          flowApplicationId.locationFromRelayState().ifPresent(
              locationFromRelayState -> addRelayStateLocationToFlowSession(
              session, targetApplicationAccessForwardURI(locationFromRelayState)
          ));
        }
    );
  }

  /**
   * Priority: application matched by relay-state URI, then the SP's configured default, then the
   * global default. Example: a relay state that parses as a URI but matches no application falls
   * through, and that URI is still passed on as the forward location.
   */
  private TargetApplicationInfo determineFlowApplicationId(Saml2SpSsoMetadata metadata) {
    // 1. If you have a flow application mapped to the Relay State, use that
    var relayStateApplicationId = findApplicationByRelayState(metadata.relayState());
    if (relayStateApplicationId.isPresent()) {
      // orElseThrow cannot fail here because a relay-state match is only returned when a relay
      // state was present.
      logSelectedRelayStateApplication(relayStateApplicationId.get().applicationId(), metadata.relayState().orElseThrow());
      return relayStateApplicationId.get();
    }
    // 2. If you configured a flow application per flow SP in the SP's configuration, use that
    Optional<ApplicationId> spDefaultApplicationId = getSpDefaultFlowApplicationId(metadata.spEntityId());
    if (spDefaultApplicationId.isPresent()) {
      logSelectedSpDefaultApplication(spDefaultApplicationId.get(), metadata.spEntityId());
      // Relay-state URI is kept as the forward location even though it selected no application; a
      // relay state that is not a URI yields empty.
      var locationFromRelayState = metadata.relayState().flatMap(Saml2RelayState::toUri);
      return new TargetApplicationInfo(spDefaultApplicationId.get(), locationFromRelayState);
    }
    // 3. Use the globally configured flow application
    var defaultApplicationId = applicationRepository.get().getDefaultApplication().getApplicationId();
    logSelectedGlobalDefaultApplication(defaultApplicationId, metadata.spEntityId());
    var locationFromRelayState = metadata.relayState().flatMap(Saml2RelayState::toUri);
    return new TargetApplicationInfo(defaultApplicationId, locationFromRelayState);
  }

  private void addAssertionAttributesToFlowSession(FlowSession session, Saml2SpAssertionAttributes attributes) {
    // putOrMergeAttribute lets the attribute coexist with or merge into any the new flow already
    // holds, instead of failing on a duplicate.
    session.flowAttributes().putOrMergeAttribute(new Saml2IdpInitiatedSsoFlowAttribute(attributes));
  }

  private void addRelayStateLocationToFlowSession(FlowSession session, TargetApplicationAccessForwardURI location) {
    session.flowAttributes().putOrMergeAttribute(location);
  }

  private void raiseIdpInitiatedSsoIdentifyRequiredRedFlag(FlowSession session) {
    // The red flag marks that the user must still be identified from the assertion by
    // Saml2UserIdentifyingStep in the new flow.
    session.raiseRedFlag(Saml2UserIdentifyingStep.SAML2_IDP_INITIATED_SSO_USER_IDENTIFY_REQUIRED_RED_FLAG);
  }

  /**
   * Returns empty, with a debug log for the last two cases, when the relay state is absent, is not
   * a URI, or matches no target application's forward URI.
   */
  private Optional<TargetApplicationInfo> findApplicationByRelayState(Optional<Saml2RelayState> relayState) {
    if (relayState.isEmpty()) {
      return Optional.empty();
    }

    Optional<URI> location = relayState.get().toUri();
    if (location.isEmpty()) {
      logCouldNotConvertRelayStateToUri(relayState.get());
      return Optional.empty();
    }

    Optional<ApplicationId> applicationId = applicationRepository.get()
                                                                 .getByForwardURI(location.get())
                                                                 .map(TargetApplication::getApplicationId);
    if (applicationId.isEmpty()) {
      logCouldNotFindApplicationForRelayState(relayState.get());
      return Optional.empty();
    }

    // Carries the parsed URI along so the new flow can forward to the location the relay state
    // named.
    return Optional.of(new TargetApplicationInfo(applicationId.get(), location));
  }

  private Optional<ApplicationId> getSpDefaultFlowApplicationId(Saml2SpEntityId spEntityId) {
    // Empty if the SP has no flow configuration or that configuration names no default
    // application.
    return spConfigService.get()
                          .findFlowSpConfig(spEntityId)
                          .flatMap(Saml2FlowSpConfig::getDefaultFlowApplicationId)
                          .map(ApplicationIdConfig::getId);
  }

  /**
   * Logged at debug level only; the mismatch itself is reported to callers through the
   * UNEXPECTED_CALL failure.
   */
  private static void logWrongInResponseTo(Saml2AuthnRequestId authnRequestId,
                                           Optional<Saml2InResponseTo> inResponseTo) {
    LOG.debug(
        ("SP-Initiated SSO: Invalid SAMLResponse. The element 'InResponseTo' with value %s " +
        "does not match the expected authentication request ID %s").formatted(
            logSafeQuote(inResponseTo.orElse(null)),
            logSafeQuote(authnRequestId)
        )
    );
  }

  private void logSelectedRelayStateApplication(ApplicationId applicationId, Saml2RelayState relayState) {
    LOG.info("IdP-initiated SSO: Starting new flow for application %s, determined from relay state %s".formatted(
        logSafeQuote(applicationId),
        logSafeQuote(relayState)
    ));
  }

  private void logSelectedSpDefaultApplication(ApplicationId applicationId, Saml2SpEntityId entityId) {
    LOG.info("IdP-initiated SSO: Starting new flow for application %s, configured as default application for SP %s".formatted(
        logSafeQuote(applicationId),
        logSafeQuote(entityId)
    ));
  }

  private void logSelectedGlobalDefaultApplication(ApplicationId applicationId, Saml2SpEntityId entityId) {
    LOG.info("IdP-initiated SSO: Starting new flow for global default application %s with SP %s".formatted(
        logSafeQuote(applicationId),
        logSafeQuote(entityId)
    ));
  }

  private void logCouldNotFindApplicationForRelayState(Saml2RelayState relayState) {
    LOG.debug("IdP-initiated SSO: No target application found matching relay state %s".formatted(
        logSafeQuote(relayState)
    ));
  }

  private void logCouldNotConvertRelayStateToUri(Saml2RelayState relayState) {
    LOG.debug("IdP-initiated SSO: Provided relay state %s is not a valid URI, discarding provided relay state".formatted(
        logSafeQuote(relayState)
    ));
  }

  /**
   * Returns an early failed step result due to an unexpected call. Use for hard errors, i.e., calls that ghost scripts
   * because the situation cannot really occur in the normal expected way.
   *
   * @param reason The reason for the UNEXPECTED_CALL error.
   * @return Early failed step result.
   */
  private FlowResult failDueToUnexpectedCall(String reason) {
    // Wraps the early failed step result as a FlowResult so it can be returned directly from
    // access or carried as a Result failure.
    return FlowResultImpl.of(stepResultFactory.get().failDueToUnexpectedCall(reason).build());
  }

  /**
   * Outcome of a successful determineSsoInitiator; selects which access path access takes.
   */
  enum SsoInitiator {
    SP_INITIATED_SSO, IDP_INITIATED_SSO
  }

  /**
   * Application to start for IdP-initiated SSO plus the relay-state URI, if any, to store as the
   * target forward location.
   */
  private record TargetApplicationInfo(
      ApplicationId applicationId,
      Optional<URI> locationFromRelayState
  ) {}
}
