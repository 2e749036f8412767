/*
 * Carries a newly inserted user as a UserChangeEvent; Lombok's @NonNull makes the generated
 * constructor reject a null user, so getOptionalUser never comes back empty.
 */
package com.taldezo.iam.core.misc.persistency.usereventbus;

import com.taldezo.iam.core.misc.persistency.AuthUserBean;

import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** A new user has been inserted. */
@RequiredArgsConstructor
public class AfterInsertUserEvent implements UserChangeEvent {
  @Getter @NonNull private final AuthUserBean user;

  @Override
  public String getUsername() {
    return user.getName();
  }

  @Override
  public Optional<AuthUserBean> getOptionalUser() {
    return Optional.of(user);
  }
}
