package com.taldezo.iam.core.misc.persistency.usereventbus;

import com.taldezo.iam.core.misc.persistency.AuthUserBean;

import java.util.Optional;

/**
 * Inform listeners about a user that will be inserted.
 *
 * <p>If the new user should be blocked, this can be done by calling {@link #veto()}.
 */
public class BeforeInsertUserEvent extends VetoableEvent implements UserChangeEvent {
  private final AuthUserBean user;

  public BeforeInsertUserEvent(AuthUserBean user) {
    this.user = user;
  }

  public AuthUserBean getUser() {
    return user;
  }

  @Override
  public String getUsername() {
    return user.getName();
  }

  /**
   * Conditions see the user before it is stored; a veto set by any listener stays set on this
   * event.
   */
  @Override
  public Optional<AuthUserBean> getOptionalUser() {
    return Optional.of(user);
  }
}
