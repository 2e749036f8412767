package com.taldezo.iam.core.misc.persistency.usereventbus;

import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;

/**
 * A user account is being modified. If the update should be blocked, this can be done by calling
 * {@link #veto()}.
 */
public class BeforeUpdateUserEvent extends VetoableEvent {
  private final PersistentUserWithPassword user;

  /**
   * Holds a PersistentUserWithPassword, not an AuthUserBean, and is not a UserChangeEvent, so
   * conditions cannot evaluate it.
   */
  public BeforeUpdateUserEvent(PersistentUserWithPassword user) {
    this.user = user;
  }

  public PersistentUserWithPassword getUser() {
    return user;
  }
}
