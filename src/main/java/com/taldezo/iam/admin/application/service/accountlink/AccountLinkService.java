/*
 * Reads and deletes a user's account links through the persister. A lookup by provider loads every
 * link of the user and filters them in memory, so each findLink call reads the whole set once.
 */
package com.taldezo.iam.admin.application.service.accountlink;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.accountlink.AccountLinkId;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Strings;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@RequiredArgsConstructor
public class AccountLinkService {

  private final AccountLinkPersister persister;

  public Collection<AccountLinkData> accountLinks(UserId userId) {
    return persister.findByUser(userId.getValue());
  }

  /**
   * When several links share the provider, the first in the persister's order wins. If none
   * matches, the result is empty.
   */
  public Optional<AccountLinkData> findLink(UserId userId, String providerId) {
    return accountLinks(userId).stream()
            .filter(matchingProvider(providerId))
            .findFirst();
  }

  public void unlink(AccountLinkId accountLinkId) {
    persister.delete(accountLinkId);
  }

  private static Predicate<AccountLinkData> matchingProvider(String providerId) {
    // Strings.CS compares case-sensitively and is null-safe, so a null providerId matches only
    // links whose provider id is also null.
    return data -> Strings.CS.equals(data.getProviderId(), providerId);
  }

}
