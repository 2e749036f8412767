/*
 * Port for account link storage: it finds which username a provider subject is linked to, and it
 * stores a new link and returns the record as it was stored.
 */
package com.taldezo.iam.oauth2.domain.service.accountlinking;

import com.taldezo.iam.common.domain.model.accountlink.AccountInfo;
import com.taldezo.iam.common.domain.model.accountlink.AccountSub;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.model.provider.ProviderId;

import java.util.Optional;

public interface AccountLinkRepository {

	Optional<String> findUsernameForProvider(ProviderId providerId, AccountSub accountSub);

	AccountLinkData persistAndLoadAccountLink(String username, ProviderId providerId, AccountSub accountSub, AccountInfo accountInfo);

}
