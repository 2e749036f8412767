/*
 * Decides whether a user may order another Cronto activation letter and, if so, replaces the
 * user's letters with a newly printed one. An instance is built with Lombok's builder for one
 * user, with the handler, the two settings and the user ID held in private final fields.
 * orderAdditionalLetter runs the checks in canUserOrderAdditionalActivationLetter and only on OK
 * deletes all existing letters, creates a new activation letter and orders its printing; any other
 * result is returned without touching the letters.
 */
package com.taldezo.iam.flow.shared.domain.service.cronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Builder
final public class CrontoOrderAdditionalLetterService {

  /**
   * These strings match the names of the two setting fields below.
   */
  public static final String USER_CAN_ORDER_ADDITIONAL_LETTER = "userCanOrderAdditionalLetter";
  public static final String MINIMAL_NEW_LETTER_INTERVAL_IN_HOURS = "minimalNewLetterIntervalInHours";
  public static final String NORMAL_ORDER_OPTIONS = "";
  private static final ELogger LOG = ELoggerFactory.getLogger(CrontoOrderAdditionalLetterService.class);

  /**
   * Used for every account and letter lookup and for deleting, creating and printing letters.
   */
  CrontoHandler crontoHandler;
  /**
   * Specifies whether it is allowed to order additional activation letters for Crontographs.
   */
  boolean userCanOrderAdditionalLetter;

  /**
   * For Cronto activation letters, this controls the minimal duration that a request to order a new letter must be
   * after the last letter.
   */
  Duration minimalNewLetterIntervalInHours;

  UserId userId;

  /**
   * Checks whether it is allowed to order another activation letter. Orders a new activation letter only when it is
   * allowed.
   *
   * @throws PersisterException if new activation Cronto letters cannot be stored by the persister
   */
  public OrderResult orderAdditionalLetter() throws PersisterException {

    // The checks run in a fixed order and the first failing one decides the result; when the
    // feature is disabled, NOT_CONFIGURED is returned without any store access.
    OrderResult precheckOrder = canUserOrderAdditionalActivationLetter();
    if (OrderResult.OK == precheckOrder) {
      // Existing letters are removed before the new one is created, so this delete cannot remove
      // the letter created on the next line.
      crontoHandler.deleteAllLetters(userId);
      CrontoLetterToken letter = crontoHandler.createActivationLetter(userId);
      crontoHandler.orderLetterPrinting(letter, userId);
    }

    // The precheck result is returned in every case, so OK means the new letter was created and
    // sent for printing.
    return precheckOrder;
  }

  private OrderResult canUserOrderAdditionalActivationLetter() {
    if (!userCanOrderAdditionalLetter) {
      return OrderResult.NOT_CONFIGURED;
    }

    boolean hasCrontoAccount = crontoHandler.getAccountForUser(userId).isPresent();
    if (!hasCrontoAccount) {
      LOG.debug("Cannot order additional letter because no Cronto account available.");
      return OrderResult.NO_CRONTO_ACCOUNT;
    }

    // A user without any letter has never received one, so the order is refused with
    // NO_PREVIOUS_ACTIVATION_LETTER rather than treated as a first order.
    boolean hasActivationLetter = existsActivationLetter();
    if (!hasActivationLetter) {
      LOG.debug("User has no activation letter yet");
      return OrderResult.NO_PREVIOUS_ACTIVATION_LETTER;
    }

    boolean existsTooRecentLetter = existsActivationLetterWithTooRecentGenerationDate();
    if (existsTooRecentLetter) {
      LOG.debug("Cannot order additional Cronto activation letter because too recent letter exists");
      return OrderResult.LAST_PRINTING_DATE_TOO_RECENT;
    }

    LOG.debug("Can order additional letter.");
    return OrderResult.OK;
  }

  private boolean existsActivationLetterWithTooRecentGenerationDate() {
    Instant now = Instant.now();
    // With a 24-hour interval and now at 10:00, the reference point is 10:00 the day before; a
    // letter generated at 18:00 that day is after it and blocks ordering, one generated at 09:00
    // does not.
    Instant referencePoint = now.minus(minimalNewLetterIntervalInHours);

    // Letters without a generation date are skipped and never block ordering; a single letter
    // newer than the reference point is enough to refuse.
    return crontoHandler.getAllLettersForUser(userId).stream()
        .map(Token::getGenerationDate)
        .filter(Objects::nonNull)
        .anyMatch(date -> date.toInstant().isAfter(referencePoint));
  }

  private boolean existsActivationLetter() {
    return !crontoHandler.getAllLettersForUser(userId).isEmpty();
  }

  /**
   * Only OK leads to a letter being ordered; each other value names the check that failed.
   */
  public enum OrderResult {
    OK,
    NOT_CONFIGURED,
    NO_CRONTO_ACCOUNT,
    NO_PREVIOUS_ACTIVATION_LETTER,
    LAST_PRINTING_DATE_TOO_RECENT
  }
}
