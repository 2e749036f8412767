/*
 * Fixes the context value of a set of plugins to stored fully qualified class names, instead of
 * deriving it from the runtime class as DynamicAuthPluginContextValue does. Each constant holds
 * one name, and contextValue returns it unchanged, so the value does not depend on any class with
 * that name being loadable.
 */
package com.taldezo.iam.core.misc.authen.compatibility;

/**
 * AuthPluginContextValue which provides the legacy class names used as context values.
 */
public enum LegacyAuthPluginContextValue implements AuthPluginContextValue {
	/**
	 * Each string is used verbatim, so editing one changes the context value reported wherever
	 * that constant is used.
	 */
	ACTIVE_DIRECTORY_CONNECTOR("ch.ergon.medusa.impl.activedirectory.ActiveDirectoryConnector"),
	ACCEPTING_AUTHENTICATOR("ch.ergon.medusa.impl.authen.AcceptingAuthenticator"),
	CERTIFICATE_AUTHENTICATOR("ch.ergon.medusa.impl.authen.CertificateAuthenticator"),
	DENYING_AUTHENTICATOR("ch.ergon.medusa.impl.authen.DenyingAuthenticator"),
	DUMMY_MATRIX_AUTHENTICATOR("ch.ergon.medusa.impl.authen.DummyMatrixAuthenticator"),
	DUMMY_POLLING_AUTHENTICATOR("ch.ergon.medusa.impl.authen.DummyPollingAuthenticator"),
	DUMMY_TWO_STEP_AUTHENTICATOR("ch.ergon.medusa.impl.authen.DummyTwoStepAuthenticator"),
	EMAIL_OTP_AUTHENTICATOR("ch.ergon.medusa.impl.authen.EmailOtpAuthenticator"),
	LOOKUP_AND_ACCEPT_AUTHENTICATOR("ch.ergon.medusa.impl.authen.LookupAndAcceptAuthenticator"),
	CREDENTIAL_BASED_AUTHENTICATOR_SELECTOR("ch.ergon.medusa.impl.authen.CredentialBasedAuthenticatorSelector"),
	FALLBACK_AUTHENTICATOR("ch.ergon.medusa.impl.authen.FallbackAuthenticator"),
	CERTIFICATE_TOKEN_AUTHENTICATOR("ch.ergon.medusa.impl.authen.certificate.CertificateTokenAuthenticator"),
	LDAP_PASSWORD_AUTHENTICATOR_SERVICE("ch.ergon.medusa.impl.authen.ldap.LdapPasswordAuthenticatorService"),
	LDAP_CONNECTOR_SERVICE("ch.ergon.medusa.impl.persistency.ldap.LdapConnectorService"),
	LDAP_CONNECTOR("ch.ergon.medusa.impl.persistency.ldap.LdapConnector"),
	STATIC_AUTHENTICATOR("ch.ergon.medusa.impl.authen.StaticAuthenticator"),
	MAIN_AUTHENTICATOR("ch.ergon.medusa.impl.authen.MainAuthenticator"),
	META_AUTHENTICATOR("ch.ergon.medusa.impl.authen.MetaAuthenticator"),
	CONFIGURATION_BASED_AUTHENTICATOR("ch.ergon.medusa.impl.authen.ConfigurationBasedAuthenticator"),
	SELECTION_AUTHENTICATOR("ch.ergon.medusa.impl.authen.SelectionAuthenticator"),
	TOKEN_AUTHENTICATOR("ch.ergon.medusa.impl.authen.TokenAuthenticator"),
	PASSWORD_SERVICE_PASSWORD_AUTHENTICATOR("ch.ergon.medusa.impl.authen.PasswordServicePasswordAuthenticator"),
	RADIUS_AUTHENTICATOR("ch.ergon.medusa.impl.authen.RadiusAuthenticator"),
	/**
	 * The constant name and the simple class name in the string differ here; only the string is
	 * returned by contextValue.
	 */
	TAN_CHALLENGE_AUTHENTICATOR("ch.ergon.medusa.impl.authen.MatrixcardAuthenticator"),
	USER_BASED_AUTHENTICATOR_SELECTOR("ch.ergon.medusa.impl.authen.UserBasedAuthenticatorSelector"),
	SMS_AUTHENTICATOR("ch.ergon.medusa.impl.authen.mtan.SmsAuthenticator"),
	OATH_OTP_AUTHENTICATOR("ch.ergon.medusa.impl.authen.OathOtpAuthenticator"),
	LDAP_PASSWORD_AUTHENTICATOR("ch.ergon.medusa.impl.authen.ldap.LdapPasswordAuthenticator"),
	/**
	 * Not every name shares the same package root, as this and the next constants show, so no
	 * common prefix can be assumed when matching values.
	 */
	SSO_CREDENTIAL_AUTHENTICATOR("ch.ergon.medusapwauth.oneshot.impl.SSOCredentialAuthenticator"),
	NEXT_GEN_PSD2_CERTIFICATE_AUTHENTICATOR("ch.ergon.iam.login.application.impl.internal.configuration.authentication.psd2.NextGenPsd2CertificateAuthenticator"),

	OAUTH_2_ACCESS_TOKEN_AUTHENTICATOR("ch.ergon.iam.login.plugin.oauth.OAuth2AccessTokenAuthenticator"),
	AUTH_METHOD_BASED_AUTHENTICATOR_SELECTOR("ch.ergon.medusa.impl.authen.AuthMethodBasedAuthenticatorSelector"),
	ROLE_BASED_AUTHENTICATOR_SELECTOR("ch.ergon.medusa.impl.authen.RoleBasedAuthenticatorSelector"),

	// legacy context value of the OTP check authenticator
	LOGIN_REST_OTP_CHECK_AUTHENTICATOR("ch.ergon.medusa.authen.OtpCheckAuthenticator");

	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private final String legacyClassName;

	LegacyAuthPluginContextValue(String legacyClassName) {
		this.legacyClassName = legacyClassName;
	}

	/**
	 * Returns the stored name; the constant's own name plays no part in the value.
	 */
	@Override
	public String contextValue() {
		return legacyClassName;
	}

}
