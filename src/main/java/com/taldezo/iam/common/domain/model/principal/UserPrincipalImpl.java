/*
 * Holds a view of a user that may not exist in storage. The identity and the cached persistent
 * user stay empty until initialize sets them; update later swaps in a reloaded user whose name
 * must match that identity. Queries return empty or false when no user is cached. Failed-login
 * handling combines the cached user's counters with the injected MaxFailedAttempts policy to count
 * failures, reset counters, report remaining attempts and lock the user.
 */
package com.taldezo.iam.common.domain.model.principal;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.LockableImpl;
import com.taldezo.iam.common.domain.service.adapt.PersistentUserAdapter;
import com.taldezo.iam.common.infrastructure.adapt.PersistentUserAdapterImpl;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;

/**
 * Empty UserPrincipal, needs to be initialized before usage!
 *
 * <p>Delegates all functionality to the PersistentUser, but also works if the user does not exist.
 */
@SuppressWarnings("checkstyle:DesignForExtension")
public final class UserPrincipalImpl implements UserPrincipal {

  /**
   * Shared static adapter that turns a PersistentUser into the Lockable view returned by
   * asLockable.
   */
  private static final PersistentUserAdapter<Lockable> LOCKABLE_ADAPTER =
      PersistentUserAdapterImpl.create(LockableImpl.class);

  /**
   * Empty until initialize or update sets it; its presence is what both exists and hasName report.
   */
  private Optional<PersistentUser> cachedUser = Optional.empty();
  private Optional<UserIdentity> userIdentity = Optional.empty();

  private final Provider<ContextDataFactory> contextDataFactory;
  private final Provider<MaxFailedAttempts> maxFailedAttempts;
  private final SigningLogger signingLogger;
  private final TimeProvider timeProvider;

  @Builder
  public UserPrincipalImpl(
      Provider<ContextDataFactory> contextDataFactory,
      Provider<MaxFailedAttempts> maxFailedAttempts,
      SigningLogger signingLogger,
      TimeProvider timeProvider) {
    this.contextDataFactory = contextDataFactory;
    this.maxFailedAttempts = maxFailedAttempts;
    this.signingLogger = signingLogger;
    this.timeProvider = timeProvider;
  }

  @Override
  public String getName() {
    // Requires initialize to have set the identity first; until then, every name lookup fails with
    // FailureException.
    return userIdentity
        .map(id -> id.id().getValue())
        .orElseThrow(() -> new FailureException("User not identified"));
  }

  @Override
  public Optional<UserIdentity> getIdentity() {
    return userIdentity;
  }

  @Override
  public PersistentUser user() {
    // Throws NoSuchElementException when no user is cached, so callers check exists first.
    return cachedUser.orElseThrow();
  }

  @Override
  public Optional<PersistentUser> userOptional() {
    return cachedUser;
  }

  @Override
  public boolean exists() {
    return cachedUser.isPresent();
  }

  public void initialize(UserIdentity newUserIdentity, Optional<PersistentUser> user) {
    // Only a cached user blocks re-initialization; if the first call passed an empty user, a later
    // call may set a new identity and user.
    if (cachedUser.isPresent()) {
      throw new FailureException("User already cached.");
    }
    this.userIdentity = Optional.of(newUserIdentity);
    this.cachedUser = user;
  }

  @Override
  public boolean hasUserId(UserIdentity userId) {
    // The cached user's name must match the given identity's id; the result is false when nothing
    // is cached.
    return exists() && userId.id().hasValue(cachedUser.orElseThrow().getName());
  }

  public void update(PersistentUser reloadedUser) {
    if (userIdentity.isEmpty()) {
      throw new FailureException("Cannot reload unidentified user.");
    }
    // Rejects a reloaded user whose name differs from the identity set by initialize, so the cache
    // never switches to a different user.
    if (!userIdentity.get().id().hasValue(reloadedUser.getName())) {
      throw new FailureException(
          "Inconsistency between username %s and user ID %s."
              .formatted(
                  LogUtil.logSafeQuote(reloadedUser.getName()),
                  userIdentity.get().id().getValue()));
    }
    this.cachedUser = Optional.of(reloadedUser);
  }

  @Override
  public Optional<Lockable> asLockable() {
    if (exists()) {
      return Optional.of(LOCKABLE_ADAPTER.to(user()));
    }
    return Optional.empty();
  }

  @Override
  public Optional<UserValidity> getValidity() {
    if (exists()) {
      return Optional.of(user().getUserValidity());
    }
    return Optional.empty();
  }

  @Override
  public void increaseFailedLogins(AuthenticationMethod authMethod) {
    if (!exists()) {
      return;
    }

    // Counts only while no counter is over the limit, so counters stop growing once any of them is
    // exceeded.
    if (!maxFailedAttempts.get().isExceededBy(user().getAllFailedLogins())) {
      Instant now = timeProvider.getCurrentInstant();
      user().getAllFailedLogins().incrementFailedLoginCountForMethod(authMethod, now);
      signingLogger.log(
          "Increased failed attempts counter '%s' for user '%s' to '%s'.",
          authMethod.getId(),
          getName(),
          user().getAllFailedLogins().getFailedLoginCountForMethod(authMethod));
    }
    // Runs even when counting was skipped, so a user whose counters already exceed the limit but
    // who is not yet locked gets locked here.
    lockUserIfMaxFailedAttemptsExceeded();
  }

  @Override
  public void resetFailedLogins(Collection<AuthenticationMethod> methods) {
    // An empty method list does nothing and writes no log entry.
    if (!exists() || methods.isEmpty()) {
      return;
    }

    user().getAllFailedLogins().resetFailedLoginCountersForMethods(methods);
    signingLogger.log(
        "Reset failed attempt counters '%s' for user '%s'.",
        methods.stream().map(AuthenticationMethod::getId).collect(Collectors.joining(", ")),
        getName());
  }

  @Override
  public OptionalInt getRemainingAttempts(AuthenticationMethod authMethod) {
    // Empty both for a missing user and for a policy without a limit, such as
    // NopMaxFailedAttempts.
    if (!exists() || maxFailedAttempts.get().getFailedAttemptsLimit().isEmpty()) {
      return OptionalInt.empty();
    }
    final int maxFailedLimit = maxFailedAttempts.get().getFailedAttemptsLimit().getAsInt();
    int failedAttempts = user().getAllFailedLogins().getFailedLoginCountForMethod(authMethod);
    // Example: a limit of 3 with 2 failures gives 3 - 2 + 1 = 2, and 4 failures give 0; with 5
    // failures, Math.max clamps -1 to 0.
    return OptionalInt.of(Math.max(maxFailedLimit - failedAttempts + 1, 0));
  }

  private void lockUserIfMaxFailedAttemptsExceeded() {
    maxFailedAttempts
        .get()
        .lockIfExceeded(user().getAllFailedLogins(), asLockable().get());
  }

  @Override
  public ContextData getContextData() {
    return userOptional()
        .map(user -> contextDataFactory.get().fromPersistency(user.getContextData()))
        .orElseGet(ContextDataImpl::emptyContextData);
  }

  public void setContextData(ContextData newContextData) {
    // Clearing first keeps keys that are absent from the new data from surviving; this requires a
    // cached user, since user() throws otherwise.
    user().clearContextData();
    user().putAllContextData(newContextData.asKeyValueMap());
  }

  public Set<Role> getRoles() {
    return userOptional().map(PersistentUser::getRoles).orElseGet(Collections::emptySet);
  }

  public boolean hasName() {
    // True only once a user is cached, not merely once an identity is set.
    return cachedUser.isPresent();
  }
}
