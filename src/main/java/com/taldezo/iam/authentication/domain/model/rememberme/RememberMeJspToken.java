package com.taldezo.iam.authentication.domain.model.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenLifetime;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * The object stored in the Remember Me JSP token.
 */
@lombok.Value
@Builder
@Accessors(fluent = true)
public class RememberMeJspToken {

     private static final ELogger LOG = ELoggerFactory.getLogger(RememberMeJspToken.class);

     @NonNull
     UserId iamUserId;

     @NonNull
     Optional<Instant> generationTimestamp;

     @NonNull
     Optional<Instant> lastUsedTimestamp;

     @NonNull
     TimeProvider time;

     /**
      * A token expires if:
      * <ul>
      *   <li>Now is before the generation timestamp or after the end of lifetime</li>
      *   <li>The last activity is after now or the end of idle lifetime is before now (if both are known)</li>
      * </ul>
      */
     public boolean isExpired(RememberMeTokenLifetime tokenLifetime) {
          // The time is read once, so both checks judge against the same instant.
          var currentTime = time().getCurrentInstant();
          return isLifetimeExceeded(currentTime, tokenLifetime.lifetime())
               || isIdleLifetimeExceeded(currentTime, tokenLifetime.idleLifetime());
     }

     private boolean isLifetimeExceeded(Instant currentTime, Duration lifetime) {
          // generationTimestamp must be present, or get() throws. A generation time in the future
          // counts as expired. Example: generated 10:00 with lifetime 8h is expired only after
          // 18:00, not at 18:00.
          return this.generationTimestamp().get().isAfter(currentTime)
               || currentTime.isAfter(this.generationTimestamp().get().plus(lifetime));
     }

     private boolean isIdleLifetimeExceeded(Instant currentTime, Optional<Duration> idleLifetime) {
          // If the last use or the idle lifetime is unknown, only the absolute lifetime can expire
          // the token.
          if (this.lastUsedTimestamp().isPresent() && idleLifetime.isPresent()) {
               return this.lastUsedTimestamp().get().isAfter(currentTime)
                    || this.lastUsedTimestamp().get().plus(idleLifetime.get()).isBefore(currentTime);
          }

          return false;
     }

}
