/*
 * Contract for building the OpenID Connect UserInfo answer for one user, given the access token
 * presented on that user's behalf.
 */
package com.taldezo.iam.oauth2.application.service.userinfo;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.userinfo.OpenIDConnectUserInfo;

public interface OpenIDConnectUserInfoService {

    OpenIDConnectUserInfo userInfo(OAuth2AccessToken accessToken, PersistentUser persistentUser);
}
