package com.taldezo.iam.core.domain.model.authentication.method;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;

/**
 * Predefined known authentication methods that are supported by Airlock IAM.
 */
public enum KnownAuthenticationMethods implements AuthenticationMethod {

	/**
	 * Airlock IAM username.
	 */
	USERNAME("Username"),

	/**
	 * Password.
	 */
	PASSWORD("Password"),

	/**
	 * Airlock 2FA Authentication
	 */
	AIRLOCK_2FA("Airlock 2FA Authentication"),

	/**
	 * Fido Authentication
	 */
	FIDO("FIDO Authentication"),

	/**
	 * X.509 client certificate.
	 */
	CLIENT_CERTIFICATE("X.509 client certificate"),

	/**
	 * TAN list, indexed list or matrix card.
	 */
	TAN("TAN list, indexed list or matrix card"),

	/**
	 * Mobile TAN.
	 */
	MTAN("Mobile TAN"),

	/**
	 * Hardware OTP.
	 */
	HW_OTP("Hardware OTP"),

	/**
	 * Software OTP.
	 */
	SW_OTP("Software OTP"),

	/**
	 * Flickering.
	 */
	FLICKERING("Flickering"),

	/**
	 * EMV-CAP
	 */
	EMV_CAP("EMV-CAP"),

	/**
	 * Email
	 */
	EMAIL("Email"),

	/**
	 * Software Key
	 */
	SW_KEY("Software key"),

	/**
	 * Token
	 */
	TOKEN("Token"),

	/**
	 * Cronto
	 */
	CRONTO("Cronto"),

	/**
	 * RADIUS
	 */
	RADIUS("RADIUS"),

	/**
	 * Unspecified
	 */
	UNSPECIFIED("Unspecified"),

	/**
	 * SSO TICKET
	 */
	SSO_TICKET("SSO ticket"),

	/**
	 * Secret Questions
	 */
	SECRET_QUESTIONS("Secret Questions"),

	/**
	 * Device Token
	 */
	DEVICE_TOKEN("Device token"),

	/**
	 * OATH OTP
	 */
	OATH_OTP("OATH OTP"),

	/**
	 * VASCO OTP
	 */
	VASCO_OTP("VASCO OTP"),

	/**
	 * SecurID
	 */
	SECURID("SecurID"),

	/**
	 * OAuth2
	 */
	OAUTH2("OAuth2"),

	/**
	 * Remember-Me
	 */
	REMEMBER_ME("Remember-Me"),

	/**
	 * SAML2
	 */
	SAML2("SAML2");

	private final String shortDesc;

	/**
	 * The description is display text only and has no effect on identity or lookup by id.
	 */
	KnownAuthenticationMethods(String shortDescription) {
		this.shortDesc = shortDescription;
	}

	@Override
	public String getId() {
		// The id is the constant name, not the description: SW_KEY has id "SW_KEY" and description
		// "Software key". Renaming a constant changes its id, while editing a description leaves
		// the id unchanged.
		return name();
	}

	@Override
	public String getShortDescription() {
		return shortDesc;
	}
}
