package com.taldezo.iam.core.misc.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

/**
 * Defines a challenge for a Cronto device token.
 */
public interface CrontoChallenge extends Mapifiable {

  /**
   * Creates the cryptogram which should be send to the browser to display the challenge image.
   *
   * @return the cryptogram
   */
  Cryptogram getCryptogramForScreen();

  /**
   * For online transactions, the raw challenge string is send into the browser. Typically this
   * value is not stored.
   *
   * @return the raw challenge string, if available.
   */
  Optional<String> getRawChallengeString();

  /**
   * Whether this challenge is validated online. The raw challenge string is documented as sent to
   * the browser for online transactions, so it relates to getRawChallengeString.
   */
  boolean isOnlineValidation();

  /**
   * Returns the id of the user where the challenge belongs to.
   *
   * @return the user's id
   */
  UserId getUserId();

  /**
   * Returns the id of the token which is allowed to verify this challenge, if any is set.
   *
   * @return the id of the challenge token, if set
   */
  Optional<String> getChallengeTokenId();
}
