package com.taldezo.iam.flow.shared.api.domain.model.message;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.flow.shared.api.application.configuration.message.EmailMessageProviderConfig;

import java.net.URI;
import java.util.Optional;

/**
 * Provides the messages used in email verification and invitation links.
 */
@LogicForConfig(EmailMessageProviderConfig.class)
public interface EmailMessageProvider {

	/**
	 * The OTP value is inserted into the message string. If the message string does not contain the token
	 * placeholder "<code>${TOKEN}</code>", the OTP value is appended to the message string.
	 *
	 * @param emailOtp OTP to be included into body.
	 * @param escapeHtml <code>true</code>, if the OTP value is to be escaped for HTML (quot, amp, apos, lt, gt). For
	 * clients that interpret the bodies (and subjects) as HTML, this should be <code>true</code>.
	 * @return The message body.
	 */
	String generateBody(Optional<Otp> emailOtp, boolean escapeHtml);

	/**
	 * The URI value is inserted into the message string. If the message string does not contain the link
	 * placeholder "<code>${LINK}</code>", the URI value is appended to the message string.
	 *
	 * @param emailVerificationUri URI to be included into body.
	 * @param escapeHtml <code>true</code>, if the URI value is to be escaped for HTML (quot, amp, apos, lt, gt). For
	 * clients that interpret the bodies (and subjects) as HTML, this should be <code>true</code>.
	 * @return The message body.
	 */
	String generateBody(URI emailVerificationUri, boolean escapeHtml);

	/**
	 * Unlike generateBody, this takes no OTP or URI, so neither value can be inserted into the
	 * subject.
	 */
	String generateSubject();

	/**
	 * Replaced by the OTP value in generateBody; if it is missing, the OTP is appended to the
	 * message.
	 */
	String TOKEN_PLACEHOLDER = "${TOKEN}";
	/**
	 * Replaced by the URI in generateBody; if it is missing, the URI is appended to the message.
	 */
	String LINK_PLACEHOLDER = "${LINK}";

}
