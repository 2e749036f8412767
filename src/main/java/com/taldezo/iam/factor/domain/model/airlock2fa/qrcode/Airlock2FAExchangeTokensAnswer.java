/*
 * Immutable holder for the list of exchange token data returned as one answer.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.qrcode;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
@Getter
@ToString
@EqualsAndHashCode
public final class Airlock2FAExchangeTokensAnswer {

  /**
   * Lombok's constructor neither copies nor null-checks this list.
   */
  List<Airlock2FAExchangeTokenData> exchangeTokens;

}
