package com.taldezo.iam.admin.application.service.user.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Application service in the onion sense - it wraps out-of-boundary objects (persister) to be a
 * behavioural model for application services
 */
public interface RememberMeJspPersisterService {
  /**
   * Overwrites the user's stored secret with an empty credential.
   */
  void clearSecretForUser(UserId userId);

  /**
   * True only if the user has an active, non-blank Remember-Me secret.
   */
  boolean hasRememberMeCookies(UserId userId);
}
