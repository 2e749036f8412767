/*
 * Decides whether one configured rule handles a RADIUS Access-Reject. process reads the reply
 * message attribute and searches it with the configured pattern. On a hit it returns the failure
 * result chosen by the configured label; otherwise it returns null, meaning this rule does not
 * handle the response. The label is kept as a plain string and is turned into a result object only
 * when a match occurs, through getAuthenticationResult. Instances come from plugin configuration
 * or from the Lombok builder and constructors, and process reads pattern, so pattern must be set
 * before process is called.
 */
package com.taldezo.iam.core.misc.impl.authen.radius;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedCertificate;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedToken;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessReject;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Objects;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Maps a RADIUS access reject response's reply messages "
		+ "to an authentication result type.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReplyMessageAccessRejectRule implements AccessRejectRule {

	/**
	 * These labels are the allowed values of authenticationResult, and getAuthenticationResult
	 * compares against them with exact, case-sensitive equals, so editing a label's text changes
	 * which stored configuration values still map to a specific result.
	 */
	public static final String USER_CANCELLED_AUTHENTICATION_PROCESS = "User cancelled authentication process";
	public static final String INSUFFICIENT_SECURITY_LEVEL = "Insufficient security level";
	public static final String CREDENTIAL_INACTIVE = "Credential inactive";
	public static final String USER_AMBIGUOUS = "User ambiguous";
	public static final String USER_NOT_PERMITTED_AT_THIS_CLIENT = "User not permitted at this client";
	public static final String USER_NOT_PERMITTED_AT_THIS_TIME = "User not permitted at this time";
	public static final String USER_INVALID = "User invalid";
	public static final String CERTIFICATE_ISSUER_NOT_TRUSTED = "Certificate issuer not trusted";
	public static final String CERTIFICATE_REVOKED = "Certificate revoked";
	public static final String CERTIFICATE_EXPIRED = "Certificate expired";
	public static final String CERTIFICATE_NOT_YET_VALID = "Certificate not yet valid";
	public static final String CERTIFICATE_DOES_NOT_MATCH_USER = "Certificate does not match user";
	public static final String NEW_TOKEN_REQUEST_REFUSED = "New token request refused";
	public static final String TOKEN_EXPIRED = "Token expired";
	public static final String TOKEN_WRONG = "Token wrong";
	public static final String PASSWORD_WRONG = "Password wrong";
	public static final String USER_LOCKED = "User locked";
	public static final String USER_NOT_FOUND = "User not found";
	public static final String UNSPECIFIED = "Unspecified";

	/**
	 * The reply message is searched with find, so a match anywhere in the text is enough, in line
	 * with matchAgainstWholeInput being false; for example, the pattern locked finds a hit in the
	 * reply User is locked now.
	 */
	@RegexProperty(description = "The regular expression matched against the reply message of the RADIUS access reject response.",
			caseSensitivity = RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE,
			matchAgainstWholeInput = false,
			useDotAll = true,
			isMultiLine = true,
			optional = false)
	private Pattern pattern;

	/**
	 * Holds one of the labels above rather than a result object, and getAuthenticationResult
	 * translates it again on each call.
	 */
	@StringProperty(description = "Defines the authentication result type to be used if the reply message matches the configured pattern.",
			optional = false,
			allowedValues = {UNSPECIFIED,
					USER_NOT_FOUND,
					USER_LOCKED,
					PASSWORD_WRONG,
					TOKEN_WRONG,
					TOKEN_EXPIRED,
					NEW_TOKEN_REQUEST_REFUSED,
					CERTIFICATE_DOES_NOT_MATCH_USER,
					CERTIFICATE_NOT_YET_VALID,
					CERTIFICATE_EXPIRED,
					CERTIFICATE_REVOKED,
					CERTIFICATE_ISSUER_NOT_TRUSTED,
					USER_INVALID,
					USER_NOT_PERMITTED_AT_THIS_TIME,
					USER_NOT_PERMITTED_AT_THIS_CLIENT,
					USER_AMBIGUOUS,
					CREDENTIAL_INACTIVE,
					INSUFFICIENT_SECURITY_LEVEL,
					USER_CANCELLED_AUTHENTICATION_PROCESS
			})
	private String authenticationResult;

	/**
	 * Translates the configured label into a newly created failure result by checking each label
	 * in turn. Most labels map to the like-named constant, but the not-yet-valid, expired, revoked
	 * and issuer certificate labels map to constants without the CERTIFICATE prefix, and the
	 * cancelled label maps to CANCELLED_BY_USER. For example, the label Token expired fails the
	 * first five checks and returns AuthenticationFailedToken.TOKEN_EXPIRED.createResult().
	 */
	public AuthenticationResult getAuthenticationResult() {
		// Calling equals on the constant keeps a null label from throwing; a null label fails
		// every check and reaches the fallback at the end.
		if (UNSPECIFIED.equals(authenticationResult)) {
			return AuthenticationFailed.UNSPECIFIED.createResult();
		} else if (USER_NOT_FOUND.equals(authenticationResult)) {
			return AuthenticationFailed.USER_NOT_FOUND.createResult();
		} else if (USER_LOCKED.equals(authenticationResult)) {
			return AuthenticationFailed.USER_LOCKED.createResult();
		} else if (PASSWORD_WRONG.equals(authenticationResult)) {
			return AuthenticationFailedPassword.PASSWORD_WRONG.createResult();
		} else if (TOKEN_WRONG.equals(authenticationResult)) {
			return AuthenticationFailedToken.TOKEN_WRONG.createResult();
		} else if (TOKEN_EXPIRED.equals(authenticationResult)) {
			return AuthenticationFailedToken.TOKEN_EXPIRED.createResult();
		} else if (NEW_TOKEN_REQUEST_REFUSED.equals(authenticationResult)) {
			return AuthenticationFailedToken.NEW_TOKEN_REQUEST_REFUSED.createResult();
		} else if (CERTIFICATE_DOES_NOT_MATCH_USER.equals(authenticationResult)) {
			return AuthenticationFailedCertificate.CERTIFICATE_DOES_NOT_MATCH_USER.createResult();
		} else if (CERTIFICATE_NOT_YET_VALID.equals(authenticationResult)) {
			return AuthenticationFailedCertificate.NOT_YET_VALID.createResult();
		} else if (CERTIFICATE_EXPIRED.equals(authenticationResult)) {
			return AuthenticationFailedCertificate.EXPIRED.createResult();
		} else if (CERTIFICATE_REVOKED.equals(authenticationResult)) {
			return AuthenticationFailedCertificate.REVOKED.createResult();
		} else if (CERTIFICATE_ISSUER_NOT_TRUSTED.equals(authenticationResult)) {
			return AuthenticationFailedCertificate.ISSUER_NOT_TRUSTED.createResult();
		} else if (USER_INVALID.equals(authenticationResult)) {
			return AuthenticationFailed.USER_INVALID.createResult();
		} else if (USER_NOT_PERMITTED_AT_THIS_TIME.equals(authenticationResult)) {
			return AuthenticationFailed.USER_NOT_PERMITTED_AT_THIS_TIME.createResult();
		} else if (USER_NOT_PERMITTED_AT_THIS_CLIENT.equals(authenticationResult)) {
			return AuthenticationFailed.USER_NOT_PERMITTED_AT_THIS_CLIENT.createResult();
		} else if (USER_AMBIGUOUS.equals(authenticationResult)) {
			return AuthenticationFailed.USER_AMBIGUOUS.createResult();
		} else if (CREDENTIAL_INACTIVE.equals(authenticationResult)) {
			return AuthenticationFailed.CREDENTIAL_INACTIVE.createResult();
		} else if (INSUFFICIENT_SECURITY_LEVEL.equals(authenticationResult)) {
			return AuthenticationFailed.INSUFFICIENT_SECURITY_LEVEL.createResult();
		} else if (USER_CANCELLED_AUTHENTICATION_PROCESS.equals(authenticationResult)) {
			return AuthenticationFailed.CANCELLED_BY_USER.createResult();
		}
		// Any label not listed above, including null or a label that differs only in case, falls
		// back to the unspecified failure.
		return AuthenticationFailed.UNSPECIFIED.createResult();
	}

	@Override
	public AuthenticationResult process(IamAccessReject accessReject, Authentee subject) {
		// Fails fast with a named message instead of an anonymous NullPointerException on the next
		// line.
		Objects.requireNonNull(accessReject, "accessReject must not be null");
		String replyMessage = accessReject.attrReplyMessageAttributeValue();
		// A response without a reply message is never claimed by this rule, whatever the pattern
		// is.
		if (replyMessage != null && pattern.matcher(replyMessage).find()) {
			return getAuthenticationResult();
		}
		// not handled by this rule
		return null;
	}
}
