package com.taldezo.iam.oauth2.domain.service.consent;

import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.domain.model.oauth2.session.OpenIDProviderUserAgentStateUserSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.session.OpenIDProviderUserAgentState;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Optional;

/**
 * Keeps the OpenID provider user-agent state in the user session, so it is created at most once
 * per session.
 */
@Builder
public final class OpenIdProviderUserAgentStateServiceImpl implements OpenIdProviderUserAgentStateService {

	private final Optional<OpenIdConnectAuthorizationCodeGrantSettings> grantSettings;
	private final Optional<OpenIdConnectSessionManagementSettings> sessionManagementSettings;
	private final UserSession userSession;

	@Inject
	public OpenIdProviderUserAgentStateServiceImpl(
		Optional<OpenIdConnectAuthorizationCodeGrantSettings> grantSettings,
		Optional<OpenIdConnectSessionManagementSettings> sessionManagementSettings, UserSession userSession) {
		this.grantSettings = grantSettings;
		this.sessionManagementSettings = sessionManagementSettings;
		this.userSession = userSession;
	}

	/**
	 * Gets the current {@link OpenIDProviderUserAgentState} or generates a new one if it doesn't exist yet for the user-agent
	 * session.
	 *
	 * @return user agent state, may be <code>Optional.empty()</code> if grants are not enabled or Session Management is not
	 * enabled / not allowed in authorization server
	 */
	@Override
	public Optional<OpenIDProviderUserAgentState> state() {

		// Both settings are required. If either is absent, no state is read or created, so the
		// session is left untouched.
		if (grantSettings.isEmpty()) {
			return Optional.empty();
		}
		if (sessionManagementSettings.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(getOrCreateOpenIDProviderUserAgentState());
	}

	/**
	 * Returns the state stored in the user session, or generates and stores a new one if none exists.
	 */
	private OpenIDProviderUserAgentState getOrCreateOpenIDProviderUserAgentState() {

		// Reusing the stored state keeps the value stable across calls in one session. A new state
		// is generated and stored only when none exists yet.
		return userSession.findUserSessionAttribute(OpenIDProviderUserAgentStateUserSessionAttribute.class)
			.map(OpenIDProviderUserAgentStateUserSessionAttribute::getState)
			.orElseGet(() -> {
				// Stored right after generation, so the next call finds this same state instead of
				// making another.
				final OpenIDProviderUserAgentState state = OpenIDProviderUserAgentState.generateOpenIDProviderUserAgentState();
				userSession.addUserSessionAttribute(new OpenIDProviderUserAgentStateUserSessionAttribute(state));
				return state;
			});
	}
}
