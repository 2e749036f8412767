package com.taldezo.iam.common.domain.model.principal;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;
import com.taldezo.iam.common.domain.model.user.Lockable;

import java.util.Collection;
import java.util.Optional;
import java.util.OptionalInt;

/** Represents a User with ContextData */
public interface UserPrincipal extends User {

  /**
   * Empty until the principal is identified; can be present while no persisted user exists.
   */
  Optional<UserIdentity> getIdentity();

  /**
   * Only call if you know this DomainUser is present!
   *
   * @return The wrapped user.
   * @throws NoSuchElementException When empty.
   */
  PersistentUser user();

  /**
   * Empty when the user does not exist; use this instead of user() when existence is unknown.
   */
  Optional<PersistentUser> userOptional();

  boolean exists();

  boolean hasUserId(UserIdentity authenticatedUserId);

  /**
   * Returns this domain user represented as a lockable domain user.
   *
   * @return a lockable domain user or an empty optional if the user does not exist
   */
  Optional<Lockable> asLockable();

  Optional<UserValidity> getValidity();

  /**
   * Has no effect for a user that does not exist.
   */
  void increaseFailedLogins(AuthenticationMethod authMethod);

  void resetFailedLogins(Collection<AuthenticationMethod> authMethods);

  /**
   * Empty when the user does not exist or no limit is configured.
   */
  OptionalInt getRemainingAttempts(AuthenticationMethod authMethod);
}
