/*
 * Treats anything that supplies a name() string as an action; each lambda constant returns the
 * same string as the matching Actions constant.
 */
package com.taldezo.iam.admin.domain.model.administrator.permissions;

public interface AdminappAction {
	String name();

	AdminappAction VIEW_OATH_OTP_TOKEN_SECRET = () -> "viewOathOtpTokenSecret";
	AdminappAction VIEW_AIRLOCK_2FA_ACTIVATION_SECRET = () -> "viewAirlock2FAActivationSecret";
	AdminappAction VIEW_CRONTO_ACTIVATION_SECRET = () -> "viewCrontoActivationSecret";
	AdminappAction MANAGE_OAUTH_CONSENTS = () -> "manageOAuth2Consents";

}
