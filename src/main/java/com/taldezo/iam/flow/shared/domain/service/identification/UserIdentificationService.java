package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.service.exception.ExclusiveOperationDeniedException;

/**
 * A service to get an authenticating user's identity. The service provides a method to obtain the
 * user's id and meta-information from their provided username. The service should return a {@link
 * UserIdentity} object, which provides several details about the user. If the username cannot be
 * identified to a known user, the {@link UserIdentity} should denote a fake user id.
 */
public interface UserIdentificationService {
  /**
   * Throws ExclusiveOperationDeniedException when exclusive access is denied. Callers here turn it
   * into a concurrent-access result or a FailureException. Per the interface contract, an unknown
   * username yields a fake identity instead of a failure.
   */
  UserIdentity identifyUser(
      ProvidedUsername providedUsername, UsernameTransformation preTransformations)
      throws ExclusiveOperationDeniedException;
}
