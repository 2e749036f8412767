package com.taldezo.iam.core.misc.persistency.usereventbus;

/** A user is about to be deleted. */
public class BeforeDeleteUserEvent extends VetoableEvent {
  private final String username;

  /**
   * Carries only the name and is not a UserChangeEvent, so conditions do not apply.
   */
  public BeforeDeleteUserEvent(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
