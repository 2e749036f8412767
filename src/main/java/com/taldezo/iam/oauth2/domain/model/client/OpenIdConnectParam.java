package com.taldezo.iam.oauth2.domain.model.client;

/**
 * Enumeration of standard OpenID Connect request parameters.
 */
public enum OpenIdConnectParam {

	/** Parameter {@code id_token}. */
	ID_TOKEN("id_token"),
	/** Parameter {@code authentication_token}. */
	AUTHENTICATION_TOKEN("authentication_token"),
	/** Parameter {@code display}. */
	DISPLAY("display"),
	/** Parameter {@code prompt}. */
	PROMPT("prompt"),
	/** Parameter {@code max_age}. */
	MAX_AGE("max_age"),
	/** Parameter {@code nonce}. */
	NONCE("nonce"),
	/** Parameter {@code ui_locales}, referring user interface language picks. */
	UI_LOCALES("ui_locales"),
	/** Parameter {@code claim_locales}, referring to claim language picks. */
	CLAIM_LOCALES("claim_locales"),
	/** Parameter {@code login_hint}. */
	LOGIN_HINT("login_hint"),
	/** Parameter {@code acr_values}. */
	ACR_VALUES("acr_values"),
	/** Parameter {@code request}. */
	REQUEST("request"),
	/** Parameter {@code request_uri}. */
	REQUEST_URI("request_uri");

	/**
	 * The literal name used in requests, so it must keep the standard spelling, for example
	 * "max_age" or "ui_locales".
	 */
	private final String parameterName;

	/**
	 * Constructor.
	 * @param name the parameter name
	 */
	OpenIdConnectParam(String name) {
		parameterName = name;
	}

	public String getParameterName() {
		return parameterName;
	}
}
