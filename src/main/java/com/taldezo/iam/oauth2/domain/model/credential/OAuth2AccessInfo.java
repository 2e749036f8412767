/*
 * Immutable holder that keeps a raw token, its parsed access token and a persistent user together;
 * Lombok's constructor takes them in field order.
 */
package com.taldezo.iam.oauth2.domain.model.credential;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2AccessToken;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
@Getter
public final class OAuth2AccessInfo
{
	RawOAuth2Token rawToken;
	OAuth2AccessToken accessToken;
	PersistentUser validUser;
}
