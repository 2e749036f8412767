/*
 * Holds at most one user ID, set by setUserId and cleared by reset; a new lock starts empty.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class SingleUserLock {

   Optional<UserId> userId = Optional.empty();

   public void setUserId(UserId userId) {
      // Replaces any earlier ID; Optional.of throws NullPointerException on a null argument.
      this.userId = Optional.of(userId);
   }

   public void reset() {
      this.userId = Optional.empty();
   }
}
