package com.taldezo.iam.core.misc.persistency.usereventbus;

import com.taldezo.iam.core.misc.persistency.AuthUserBean;

/**
 * The user account has been updated.
 */
public class AfterUpdateUserEvent {

  private final AuthUserBean origUser;
  private final AuthUserBean updateUser;

  /**
   * Not a UserChangeEvent, so EventListenerConditions cannot be evaluated against it; both user
   * objects are stored as given.
   */
  public AfterUpdateUserEvent(AuthUserBean origUser, AuthUserBean updateUser) {
    this.origUser = origUser;
    this.updateUser = updateUser;
  }

  /** @return user before the update. */
  public AuthUserBean getOrigUser() {
    return origUser;
  }

  /** @return the user as it is after the update. */
  public AuthUserBean getUpdateUser() {
    return updateUser;
  }
}
