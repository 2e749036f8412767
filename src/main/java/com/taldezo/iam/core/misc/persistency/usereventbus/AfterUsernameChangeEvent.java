package com.taldezo.iam.core.misc.persistency.usereventbus;

import com.taldezo.iam.core.misc.persistency.AuthUserBean;

/**
 * The user has been renamed.
 *
 * <p><b>Note:</b> This event should be used in cases where the original user is needed (for
 * example, to update object references to that user based on the old name), in all other cases the
 * {@link AfterUpdateUserEvent} should be used.
 */
public class AfterUsernameChangeEvent {
  private final AuthUserBean oldUser;
  private final AuthUserBean newUser;

  /**
   * Both the old and the new user objects are kept, so listeners can work with the old name; not a
   * UserChangeEvent, so conditions do not apply.
   */
  public AfterUsernameChangeEvent(AuthUserBean oldUser, AuthUserBean newUser) {
    this.oldUser = oldUser;
    this.newUser = newUser;
  }

  /** @return the user before the name change */
  public AuthUserBean getOldUser() {
    return oldUser;
  }

  /** @return the user after the name change */
  public AuthUserBean getNewUser() {
    return newUser;
  }
}
