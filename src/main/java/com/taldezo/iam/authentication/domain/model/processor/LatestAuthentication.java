package com.taldezo.iam.authentication.domain.model.processor;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

/**
 * Contains information about the latest authentication attempt for a user.
 * <p>
 * Provides two pieces of information:<br>
 * - time of the latest authentication attempt <br>
 * - flag indicating whether the latest authentication attempt was successful
 */
@Value
@AllArgsConstructor
public class LatestAuthentication implements Mapifiable {

  /**
   * Entry keys in LatestAuthenticationAttempt repeat these strings, so one user's fields are
   * stored under the same names in both forms.
   */
  private static final String ATTEMPT_KEY = "attemptAt";
  private static final String SUCCESS_KEY = "successful";

  Optional<Instant> attemptAt;
  Optional<Boolean> successful;


  /**
   * Creates a new {@link LatestAuthentication} object with given information.
   *
   * @param latestAuthenticationAttempt           Date of the latest attempt
   * @param latestSuccessfulAuthenticationAttempt Date of the latest successful attempt
   */
  public LatestAuthentication(@Nullable Date latestAuthenticationAttempt, @Nullable Date latestSuccessfulAuthenticationAttempt) {
    this.attemptAt = Optional.ofNullable(latestAuthenticationAttempt).map(Date::toInstant);
    // Empty when there was no attempt; otherwise true only if the latest success lies within 2
    // seconds of the latest attempt. Example: an attempt at 10000 ms and a success at 8500 ms are
    // 1500 ms apart, so true.
    this.successful = attemptAt.map(att -> isSameLoginAttempt(att, toNullableInstant(latestSuccessfulAuthenticationAttempt)));
  }


  private static Instant toNullableInstant(Date date) {
    return date != null ? date.toInstant() : null;
  }


  private static boolean isSameLoginAttempt(Instant firstDate, Instant secondDate) {
    if (firstDate == null || secondDate == null) {
      return false;
    }

    // Inclusive and symmetric: 2000 ms apart in either direction still counts as the same attempt,
    // 2001 ms does not.
    return Math.abs(firstDate.toEpochMilli() - secondDate.toEpochMilli()) <= 2000L;
  }


  @Override
  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfPresent(ATTEMPT_KEY, attemptAt.map(MapificationUtils::mapifyInstant))
        .putIfPresent(SUCCESS_KEY, successful)
        .build();
  }


  /**
   * Creates an object from its map representation
   *
   * @param values mapification information
   * @return object
   */
  public static LatestAuthentication demapify(MapifiedValues values) {
    // Optional arguments select the generated all-args constructor, so the stored flag is kept as
    // is rather than recomputed from dates.
    return new LatestAuthentication(
        values.demapifyOptional(ATTEMPT_KEY, MapificationUtils::demapifyInstant),
        values.<Boolean>getOptional(SUCCESS_KEY)
    );
  }

}
