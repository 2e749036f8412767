/*
 * Account link operations for the signed-in user: listing links, linking and unlinking a provider,
 * and checking whether a provider link or a provider subject link already exists.
 */
package com.taldezo.iam.oauth2.domain.service.accountlinking;

import com.taldezo.iam.common.domain.model.accountlink.AccountInfo;
import com.taldezo.iam.common.domain.model.accountlink.AccountSub;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.model.provider.ProviderId;

import java.util.Collection;

public interface AccountLinkService {

	Collection<AccountLinkData> accountLinks();

	void link(ProviderId providerId, AccountSub accountSubject, AccountInfo accountInfo);

	void unlink(ProviderId providerId);

	boolean hasUserLinkForProvider(ProviderId providerId);

	boolean linkExists(ProviderId providerId, AccountSub accountSub);
}
