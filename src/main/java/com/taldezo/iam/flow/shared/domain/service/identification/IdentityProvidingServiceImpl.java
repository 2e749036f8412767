/*
 * Turns a provided username into a user identity for the current flow. tryIdentify checks the
 * username's validity, resolves it via UserIdentificationService and rejects an identity that
 * differs from the one the flow session already holds. Only then does it record the identity as
 * the tentative flow user and return the result of the validity check. Because of this order, a
 * new identity is stored only after it has been confirmed consistent with the session.
 */
package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.service.exception.ExclusiveOperationDeniedException;
import com.taldezo.iam.common.domain.service.username.UsernameValidationService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.domain.model.user.TentativeFlowUserId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class IdentityProvidingServiceImpl implements IdentityProvidingService {

  private static final ELogger LOG = ELoggerFactory.getLogger(IdentityProvidingServiceImpl.class);

  private final UserIdentificationService identificationService;
  private final UserValidityService validityService;
  /**
   * Holds any identity already fixed for the flow; each newly resolved ID is compared against it.
   */
  private final Provider<UserDependentFlowSession> flowSession;
  /**
   * Receives the resolved identity before the validity check, so it is set even when the validity
   * check then reports a failure.
   */
  private final Provider<TentativeFlowUserId> tentativeUserId;
  private final Provider<UsernameValidationService> usernameValidationService;

  @Inject
  public IdentityProvidingServiceImpl(
      UserIdentificationService identificationService,
      UserValidityService validityService,
      Provider<UserDependentFlowSession> flowSession,
      Provider<TentativeFlowUserId> tentativeUserId,
      Provider<UsernameValidationService> usernameValidationService)  {
    this.identificationService = identificationService;
    this.validityService = validityService;
    this.flowSession = flowSession;
    this.tentativeUserId = tentativeUserId;
    this.usernameValidationService = usernameValidationService;
  }

  @Override
  public IdentificationResult tryIdentify(ProvidedUsername providedUsername) {
    // Without a transformation argument the username is passed on unchanged.
    return tryIdentify(providedUsername, UsernameTransformation.identity());
  }

  /**
   * Translates the provided username into the respective user id if possible and stores the
   * resulting identity as tentative flow user.
   *
   * <p>An invalid username, a user identity differing from the one already known in the flow, or
   * concurrent access each yield the corresponding failed {@link IdentificationResult}. Otherwise,
   * the result of the user validity check is returned.
   */
  public IdentificationResult tryIdentify(
      ProvidedUsername providedUsername, UsernameTransformation preTransformation) {

    // The format check happens before any lookup, so an invalid name never reaches
    // identificationService.
    if (!usernameValidationService.get().isValid(providedUsername)) {
      LOG.debug("Provided username is invalid.");
      return IdentificationResult.usernameInvalid();
    }

    try {
      UserIdentity userIdentity =
          identificationService.identifyUser(providedUsername, preTransformation);

      if (isDifferentUsername(userIdentity.id())) {
        return IdentificationResult.differentUsername();
      }

      // Set only after the consistency check, so a mismatching identity never replaces the
      // tentative user.
      tentativeUserId.get().setUserIdentity(userIdentity);

      return validityService.checkValidity(userIdentity);
    } catch (ExclusiveOperationDeniedException e) {
      // A lock conflict during the lookup is returned as a result instead of propagating as an
      // exception.
      return IdentificationResult.concurrentAccess();
    }
  }

  private boolean isDifferentUsername(UserId newUserId) {
    Optional<UserId> earlierUserId =
        flowSession.get().getUserIdentity().map(UserIdentity::id);

    // With no identity yet in the session any new ID is accepted; a differing ID is logged at info
    // with both values and rejected.
    if (earlierUserId.isPresent() && !earlierUserId.get().equals(newUserId)) {
      LOG.info(
          "User identity must not change during a flow. Existing ID: "
              + earlierUserId.get()
              + " New ID: "
              + newUserId);
      return true;
    }
    return false;
  }
}
