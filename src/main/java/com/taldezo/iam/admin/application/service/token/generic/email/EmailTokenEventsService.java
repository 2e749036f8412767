/*
 * Maps generic token callbacks for e-mail tokens onto e-mail address added, deleted and changed
 * events. Token data counts as an address only if it is a String that is non-blank after trimming
 * and that EmailAddress.emailAddress accepts; otherwise the callback publishes nothing. A change
 * is split by whether each side holds data: gaining data is reported as an addition and losing it
 * as a deletion. Otherwise a changed event is sent only when both sides parse to different
 * addresses.
 */
package com.taldezo.iam.admin.application.service.token.generic.email;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.application.service.token.generic.GenericTokenEventService;
import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.event.EmailAddressChangesEventFactory;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.val;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class EmailTokenEventsService implements GenericTokenEventService {

  EmailAddressChangesEventFactory eventFactory;

  @Override
  public void publishTokenAdded(final UserId userId, final GenericToken newToken) {
    toEmailAddress(newToken)
        .ifPresent(newAddress -> eventFactory.publishEmailAddressAddedEvent(userId, newAddress));
  }

  @Override
  public void publishTokenDeleted(final UserId userId, final GenericToken oldToken) {
    toEmailAddress(oldToken)
        .ifPresent(oldAddress -> eventFactory.publishEmailAddressDeletedEvent(userId, oldAddress));
  }

  @Override
  public void publishTokenChanged(
      final UserId userId, final GenericToken oldToken, final GenericToken newToken) {
    // Example: old data "" and new data "x" give hasData false and true, so this delegates to
    // publishTokenAdded. That still publishes nothing if "x" is not accepted as an address.
    if (!hasData(oldToken) && hasData(newToken)) {
      publishTokenAdded(userId, newToken);
    } else if (hasData(oldToken) && !hasData(newToken)) {
      publishTokenDeleted(userId, oldToken);
    } else {
      // Here both sides have data or both lack it. Equal addresses, or either side failing to
      // parse, publish nothing.
      val oldAddress = toEmailAddress(oldToken);
      val newAddress = toEmailAddress(newToken);
      if (oldAddress.isPresent()
          && newAddress.isPresent()
          && !oldAddress.get().equals(newAddress.get())) {
        eventFactory.publishEmailAddressChangedEvent(userId, oldAddress.get(), newAddress.get());
      }
    }
  }

  /**
   * Presence is judged more loosely than parsing. Non-string data and whitespace-only strings
   * count as data. So a change from "  " to "" takes the deletion branch, yet publishes nothing
   * because toEmailAddress yields no address for the blank old value.
   */
  private static boolean hasData(final GenericToken token) {
    return token.getTokenData() != null
        && (!(token.getTokenData() instanceof String stringData)
            || !StringUtils.isEmpty(stringData));
  }

  /**
   * Non-string data is filtered out. trimToNull turns blank strings into null, so map drops them
   * before EmailAddress::emailAddress is tried.
   */
  private static Optional<EmailAddress> toEmailAddress(final GenericToken token) {
    return Optional.ofNullable(token.getTokenData())
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .map(StringUtils::trimToNull)
        .flatMap(EmailAddress::emailAddress);
  }
}
