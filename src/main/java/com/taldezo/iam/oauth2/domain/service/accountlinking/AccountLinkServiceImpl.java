/*
 * Manages the account links of the authenticated user. Every operation except linkExists keys on
 * the Authentee's name, and all persistence goes through an AccountLinkPersister; both
 * collaborators are required at build time. unlink reuses accountLinks to find the link and then
 * deletes it by id.
 */
package com.taldezo.iam.oauth2.domain.service.accountlinking;

import com.taldezo.iam.common.domain.model.accountlink.AccountInfo;
import com.taldezo.iam.common.domain.model.accountlink.AccountLinkDataToPersist;
import com.taldezo.iam.common.domain.model.accountlink.AccountLinkId;
import com.taldezo.iam.common.domain.model.accountlink.AccountSub;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;
import com.taldezo.iam.core.misc.authen.Authentee;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Strings;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Builder
public final class AccountLinkServiceImpl implements AccountLinkService {
	@NonNull
	AccountLinkPersister persister;

	@NonNull
	Authentee authentee;

	@Override
	public Collection<AccountLinkData> accountLinks() {
		return persister.findByUser(authentee.getName());
	}

	@Override
	public void link(ProviderId providerId, AccountSub accountSubject, AccountInfo accountInfo) {
		// The link is recorded under the current user's name, with provider, subject and info
		// unwrapped to raw values.
		AccountLinkDataToPersist dataToPersist = AccountLinkDataToPersist.accountLinkDataToPersist(
				authentee.getName(), providerId.id(), accountSubject.sub(), accountInfo.info());
		persister.persist(dataToPersist);
	}

	@Override
	public void unlink(ProviderId providerId) {
		// Only the first link whose provider id matches is removed. When nothing matches, nothing
		// happens and no error is raised.
		Optional<AccountLinkData> data = accountLinks().stream()
				.filter(matchingProvider(providerId))
				.findFirst();
		data.ifPresent(d -> persister.delete(AccountLinkId.accountLinkId(d.getId())));
	}

	@Override
	public boolean hasUserLinkForProvider(ProviderId providerId) {
		return persister.hasLinkForProvider(authentee.getName(), providerId);
	}

	@Override
	public boolean linkExists(ProviderId providerId, AccountSub accountSub) {
		// This lookup is not narrowed to the current user's name, so it finds a link for this
		// provider subject whichever user holds it.
		return persister.findUnique(providerId, accountSub).isPresent();
	}

	private static Predicate<AccountLinkData> matchingProvider(ProviderId providerId) {
		// The comparison is case-sensitive and null-safe, so "ABC" does not match "abc".
		return data -> Strings.CS.equals(data.getProviderId(), providerId.id());
	}
}
