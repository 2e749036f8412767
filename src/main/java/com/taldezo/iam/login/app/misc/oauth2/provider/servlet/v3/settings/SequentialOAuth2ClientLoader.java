/*
 * Combines several client loaders into one that asks them in list order and returns the first
 * client any of them finds. loadClient builds on tryLoadClient and turns an empty result into a
 * FailureException whose message carries the client id after LogUtil.logSafeQuote.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class SequentialOAuth2ClientLoader implements OAuth2ClientLoader {
	
	List<OAuth2ClientLoader> loaders;

	@Override
	public Optional<OAuth2Client> tryLoadClient(OAuth2ClientId clientId) {
		// The stream is lazy, so loaders after the first one that finds the client are never
		// asked. An empty loaders list gives an empty Optional.
		return
				loaders.stream().
						map(l -> l.tryLoadClient(clientId)).
						flatMap(Optional::stream).
						findFirst();
	}
	
	@Override
	public OAuth2Client loadClient(OAuth2ClientId clientId) {
		return
				tryLoadClient(clientId).
						orElseThrow(() -> notFoundException(clientId));
	}

	private static FailureException notFoundException(@NonNull OAuth2ClientId clientId) {
		return new FailureException("Client with clientId " + LogUtil.logSafeQuote(clientId.id()) + " not found in OAuth 2.0 client repository");
	}

}
