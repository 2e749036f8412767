/*
 * Carries a deleted user as a UserChangeEvent, answering both the username and an always-filled
 * Optional from the one held AuthUserBean.
 */
package com.taldezo.iam.core.misc.persistency.usereventbus;

import com.taldezo.iam.core.misc.persistency.AuthUserBean;

import java.util.Optional;

/**
 * A user account has been deleted.
 */
public class AfterDeleteUserEvent implements UserChangeEvent {
  private final AuthUserBean user;

  public AfterDeleteUserEvent(AuthUserBean user) {
    this.user = user;
  }

  public AuthUserBean getUser() {
    return user;
  }

  @Override
  public String getUsername() {
    return user.getName();
  }

  @Override
  public Optional<AuthUserBean> getOptionalUser() {
    // Optional.of throws on null, so a null user fails here instead of giving an empty Optional.
    return Optional.of(user);
  }
}
