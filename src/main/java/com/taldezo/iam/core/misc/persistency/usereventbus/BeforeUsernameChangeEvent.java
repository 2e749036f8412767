package com.taldezo.iam.core.misc.persistency.usereventbus;

/**
 * The name of a user is about to be changed. If the username change should be blocked, this can be
 * done by calling {@link #veto()}.
 *
 * <p><b>Note:</b> This event should be used in cases where the original user is needed (for
 * example, to update object references to that user based on the old name), in all other cases the
 * {@link BeforeUpdateUserEvent} should be used.
 */
public class BeforeUsernameChangeEvent extends VetoableEvent {
  private final String oldUsername, newUsername;

  /**
   * Only the two names are carried, no user bean. The constructor takes the old name first, while
   * the getters below list the new name first.
   */
  public BeforeUsernameChangeEvent(String oldUsername, String newUsername) {
    this.oldUsername = oldUsername;
    this.newUsername = newUsername;
  }

  public String getNewUsername() {
    return newUsername;
  }

  public String getOldUsername() {
    return oldUsername;
  }
}
