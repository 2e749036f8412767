/*
 * Maps a class name that may appear in stored mapified data to the class name that MapifierImpl
 * should load instead. This lets values written under a name with no class still be demapified.
 */
package com.taldezo.iam.common.infrastructure.mapification;

import java.util.Map;

public final class DemapificationClassNameChanges {
	private DemapificationClassNameChanges() {
	}

	/**
	 * Map.of gives an unmodifiable map and fails at class initialization on a duplicate key.
	 * Entries alternate key then value. Lookups repeat on the result, so a target name may itself
	 * be a key.
	 */
	public static final Map<String, String> CLASS_NAME_CHANGES = Map.of(
			"com.taldezo.iam.authentication.domain.model.oauth2.sessionattributes.OpenIDProviderUserAgentStateUserSessionAttribute",
			"com.taldezo.iam.oauth2.domain.model.oauth2.session.OpenIDProviderUserAgentStateUserSessionAttribute",
			"com.taldezo.iam.authentication.domain.model.oauth2.sessionattributes.OAuth2CredentialAuthenticationFlowSessionAttribute",
			"com.taldezo.iam.oauth2.domain.model.oauth2.session.OAuth2CredentialAuthenticationFlowSessionAttribute",
			"com.taldezo.iam.login.domain.model.oauth2.client.communication.LogoutPropagationAttribute",
			"com.taldezo.iam.oauth2.domain.model.client.communication.LogoutPropagationAttribute",
			"com.taldezo.iam.authentication.domain.model.password.sessionattributes.PasswordFlowSessionAttribute",
			"com.taldezo.iam.flow.shared.domain.model.password.PasswordFlowSessionAttribute",
			"com.taldezo.iam.airlock2fa.domain.model.session.Airlock2FAAuthDeviceAttribute",
			"com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAAuthDeviceAttribute"
	);
}
