/*
 * Builds the account info for an account link by reading one credential attribute, whose key comes
 * from the SSO identification settings.
 */
package com.taldezo.iam.oauth2.domain.service.accountlinking;

import com.taldezo.iam.common.domain.model.accountlink.AccountInfo;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2SsoIdentificationServiceSettings;

import jakarta.inject.Inject;

public class AccountLinkAccountInfoProviderImpl implements AccountLinkAccountInfoProvider {
	private final OAuth2SsoIdentificationServiceSettings settings;

	@Inject
	public AccountLinkAccountInfoProviderImpl(OAuth2SsoIdentificationServiceSettings settings) {
		this.settings = settings;
	}

	@Override
	public AccountInfo accountInfo(OAuth2Credential credential) {
		// With no key configured, the credential is not read and an empty account info is
		// returned; otherwise whatever the attribute holds is wrapped as is.
		return settings.getAccountInfo().map(key -> {
			Object attributeValue = credential.getAttributeValue(key);
			return AccountInfo.accountInfo(attributeValue);
		}).orElse(AccountInfo.emptyAccountInfo());
	}
}
