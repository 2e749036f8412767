/*
 * Implements account link storage on top of an AccountLinkPersister. The builder must be given a
 * persister, because Lombok's @NonNull makes construction fail on null; both operations delegate
 * directly to it.
 */
package com.taldezo.iam.oauth2.domain.service.accountlinking;

import com.taldezo.iam.common.domain.model.accountlink.AccountInfo;
import com.taldezo.iam.common.domain.model.accountlink.AccountLinkDataToPersist;
import com.taldezo.iam.common.domain.model.accountlink.AccountSub;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Builder
public final class AccountLinkRepositoryImpl implements AccountLinkRepository {
	@NonNull
	AccountLinkPersister persister;

	@Override
	public Optional<String> findUsernameForProvider(ProviderId providerId, AccountSub accountSub) {
		// The persister's unique lookup by provider and subject decides the result, and a missing
		// link yields an empty username.
		Optional<AccountLinkData> data = persister.findUnique(providerId, accountSub);
		return data.map(AccountLinkData::getUsername);
	}

	@Override
	public AccountLinkData persistAndLoadAccountLink(String username, ProviderId providerId, AccountSub accountSub, AccountInfo accountInfo) {
		// The typed identifiers are unwrapped to their raw values before persisting, and the
		// persister's stored record is returned instead of the input.
		AccountLinkDataToPersist accountLinkDataToPersist = AccountLinkDataToPersist.accountLinkDataToPersist(
	            username, providerId.id(), accountSub.sub(), accountInfo.info());
		return persister.persistAndLoad(accountLinkDataToPersist);
	}

}
