/*
 * Wraps an optional lazy supplier of a UserSessionImpl together with a user ID known up front, so
 * callers can read the user ID without forcing the session to load. getUserSession resolves the
 * supplier and fails when there is none. getUserId reads the loaded session only after the
 * supplier has already produced it; otherwise it returns the initial ID. The three factories cover
 * three cases: no session at all, a session still to be loaded, and a session already in hand.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.LazySupplier;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

/**
 * Holds the user session of a user, which may be initialized lazily by means of a {@link LazySupplier}.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class LazyUserSession {

   /**
    * Reported only while the session has not been supplied; both createUnsuppliable and
    * alreadySupplied leave it empty.
    */
   Optional<UserId> initialUserId;
   /**
    * The supplier that can be used to lazily retain access to the user session.
    */
   @Getter
   Optional<LazySupplier<MapifiedValues, UserSessionImpl>> supplier;

   public UserSessionImpl getUserSession() {
      // Calling get forces the session to be built if it has not been yet; with no supplier a
      // FailureException is thrown instead.
      return supplier.orElseThrow(() -> new FailureException("No User Session available")).get();
   }

   /**
    * Ask for the current user ID. Never force-instantiate lazy user session.
    */
   public Optional<UserId> getUserId() {
      if (hasBeenSupplied()) {
         final UserSessionImpl userSession = supplier.orElseThrow().get();
         // The session's own user ID wins. Otherwise the ID comes from the current flow session's
         // identity, but only when that flow session is a UserDependentFlowSession.
         return userSession.userId()
               .or(() -> userSession.getCurrentFlowSession()
                     .filter(UserDependentFlowSession.class::isInstance)
                     .map(UserDependentFlowSession.class::cast)
                     .flatMap(UserDependentFlowSession::getUserIdentity))
               .map(UserIdentity::id);
      } else {
         return initialUserId;
      }
   }

   public boolean hasBeenSupplied() {
      // False when there is no supplier, so an unsuppliable session always falls back to its empty
      // initial ID.
      return supplier.isPresent() && supplier.get().hasBeenSupplied();
   }

   public static LazyUserSession createUnsuppliable() {
      return new LazyUserSession(Optional.empty(), Optional.empty());
   }

   public static LazyUserSession createLazyUserSession(
      Optional<UserId> initialUserId,
      LazySupplier<MapifiedValues, UserSessionImpl> supplier
   ) {
      return new LazyUserSession(initialUserId, Optional.of(supplier));
   }

   public static LazyUserSession alreadySupplied(UserSessionImpl userSession) {
      return new LazyUserSession(Optional.empty(), Optional.of(LazySupplier.alreadySupplied(userSession)));
   }
}
