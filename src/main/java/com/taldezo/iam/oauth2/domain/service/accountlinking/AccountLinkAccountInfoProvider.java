/*
 * Contract for deriving the account info that is stored with an account link from an OAuth2
 * credential.
 */
package com.taldezo.iam.oauth2.domain.service.accountlinking;

import com.taldezo.iam.common.domain.model.accountlink.AccountInfo;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;

public interface AccountLinkAccountInfoProvider {

	AccountInfo accountInfo(OAuth2Credential oAuth2Credential);
}
