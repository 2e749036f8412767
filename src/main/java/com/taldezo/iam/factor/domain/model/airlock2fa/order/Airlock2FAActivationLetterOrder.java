/*
 * Immutable record of one request to send an activation letter for an Airlock 2FA account. It
 * holds the order ID, the target account, who ordered it and when. Instances come only from
 * activationOrder, which forwards to the private constructor. That constructor's Lombok null
 * checks reject any null argument with a NullPointerException.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.order;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.Entity;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Airlock2FAActivationLetterOrder implements Entity<Airlock2FAActivationLetterOrder> {

  @NonNull
  @EqualsAndHashCode.Include // equality is defined by the ID alone
  Airlock2FAActivationLetterOrderId id;

  @NonNull Airlock2FAAccountId accountId;

  @NonNull Airlock2FAActivationLetterOrderCreator creator;

  @NonNull Instant orderedAt;

  /**
   * orderedAt is taken as given rather than read from a clock, so the caller fixes the timestamp.
   */
  public static Airlock2FAActivationLetterOrder activationOrder(
      final Airlock2FAActivationLetterOrderId id,
      final Airlock2FAAccountId accountId,
      final Airlock2FAActivationLetterOrderCreator creator,
      final Instant orderedAt) {
    return new Airlock2FAActivationLetterOrder(id, accountId, creator, orderedAt);
  }
}
