package com.taldezo.iam.admin.application.service.user;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;

/**
 * Application-specific behavior to apply when a user is locked.
 */
public interface SessionLockBehavior {

  /**
   * Handles the locking of the given user.
   *
   * @param user the user name
   * @param cookieService the airlock control cookie service
   */
  void handleUserLocked(String user, AirlockControlCookieService cookieService);
}
