/*
 * Records, in the current user's session, the OAuth2 and OIDC sessions opened through this user
 * agent. Each add method builds one entry, fetches the matching collection attribute from the
 * session or creates an empty one, derives an updated collection with withAddedSession and writes
 * that back with addUserSessionAttribute. The OIDC path also resolves a subject value by loading
 * the user from the user store and passing it through the username transformer. All dependencies
 * are Providers whose get() is called at each use rather than once in the constructor.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.oauth2.session.OAuth2UserAgentSessions;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessions;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import jakarta.inject.Provider;

public class UserAgentSessionService {
	/**
	 * Both session collections are read and written here, looked up by their attribute type.
	 */
	private final Provider<UserSession> userSession;
	private final Provider<OAuth2UsernameTransformer> usernameTransformer;
	private final Provider<UserStore> userStore;

	public UserAgentSessionService(Provider<UserSession> userSession,
			Provider<OAuth2UsernameTransformer> usernameTransformer, Provider<UserStore> userStore) {
		this.userSession = userSession;
		this.usernameTransformer = usernameTransformer;
		this.userStore = userStore;
	}

	public void addOAuth2UserAgentSession(AuthorizationServerId authorizationServerId, OAuth2SessionId sessionId) {
		OAuth2UserAgentSessions.OAuth2UserAgentSession userAgentSession = new OAuth2UserAgentSessions.OAuth2UserAgentSession(authorizationServerId, sessionId);
		OAuth2UserAgentSessions currentUserAgentSession = getOrCreateOAuth2UserAgentSessions();
		// The collection returned by withAddedSession is the one stored next, replacing the
		// session attribute instead of relying on changes to the fetched collection.
		OAuth2UserAgentSessions updatedUserAgentSessions = currentUserAgentSession.withAddedSession(userAgentSession);
		this.userSession.get().addUserSessionAttribute(updatedUserAgentSessions);
	}

	public OidcUserAgentSessions addOidcUserAgentSession(AuthorizationServerId authorizationServerId,
			OAuth2ClientId oAuth2ClientId, OAuth2SessionId sessionId, UserId userId) {
		// Each call performs a user-store lookup to compute the subject value stored in the entry.
		OidcUserAgentSessions.OidcUserAgentSession userAgentSession = new OidcUserAgentSessions.OidcUserAgentSession(authorizationServerId,
				oAuth2ClientId, sessionId, subjectClaim(userId));
		OidcUserAgentSessions currentUserAgentSessions = getOrCreateOidcUserAgentSessions();
		OidcUserAgentSessions updatedUserAgentSessions = currentUserAgentSessions.withAddedSession(userAgentSession);
		this.userSession.get().addUserSessionAttribute(updatedUserAgentSessions);
		// Callers get the same collection that was just written to the session.
		return updatedUserAgentSessions;
	}

	/**
	 * When no attribute exists, the new empty collection is stored at once, so the session holds
	 * one even before the caller writes its updated copy over it.
	 */
	private OAuth2UserAgentSessions getOrCreateOAuth2UserAgentSessions() {
		var existingAttribute = userSession.get().findUserSessionAttribute(OAuth2UserAgentSessions.class);
		var attribute = existingAttribute.orElse(new OAuth2UserAgentSessions());
		if (existingAttribute.isEmpty()) {
			userSession.get().addUserSessionAttribute(attribute);
		}
		return attribute;
	}

	/**
	 * Loads the persistent user by id and applies the username transformer; the result becomes the
	 * subject value of the OIDC entry.
	 */
	private String subjectClaim(UserId userId) {
		PersistentUser user = this.userStore.get().getByIdentity(userId);
		return this.usernameTransformer.get().apply(user);
	}

	/**
	 * Same get-or-create rule as for the OAuth2 collection, applied to the OIDC attribute type.
	 */
	private OidcUserAgentSessions getOrCreateOidcUserAgentSessions() {
		var existingAttribute = userSession.get().findUserSessionAttribute(OidcUserAgentSessions.class);
		var attribute = existingAttribute.orElse(new OidcUserAgentSessions());
		if (existingAttribute.isEmpty()) {
			userSession.get().addUserSessionAttribute(attribute);
		}
		return attribute;
	}
}
