package com.taldezo.iam.common.domain.service.email;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;

import java.util.Locale;
import java.util.Map;

/**
 * A service to perform the sending of an email.
 *
 */
public interface EmailSenderService {

	/**
	 * Sends an e-mail.
	 *
	 * @param emailAddress
	 *            the address to send the e-mail to
	 * @param locale
	 *            the locale to use for fetching text from property resource files
	 * @param model
	 *            a map of properties used for texts
	 */
	void sendEmail(EmailAddress emailAddress, Locale locale, Map<String, Object> model);
}
