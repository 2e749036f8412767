/*
 * Looks up a user's email address in their context data under the item name from the given config.
 * If no value is stored it logs the username and returns empty. Otherwise
 * EmailAddress.emailAddress decides whether the text yields an address.
 */
package com.taldezo.iam.common.domain.model.email;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Map;
import java.util.Optional;

public final class EmailAddressResolver {

	private static final ELogger LOG = ELoggerFactory.getLogger(EmailAddressResolver.class);

	private EmailAddressResolver() {
		// will not be constructed
	}

	public static Optional<EmailAddress> resolveEmailAddress(StringContextDataItemNameConfig emailItem,
			Map<String, Object> userContextData, String username) {
		// The cast throws ClassCastException if the stored value is not a String. A key that is
		// absent and a key mapped to null both reach the empty branch.
		String address = (String) userContextData.get(emailItem.getContextDataName());
		if (address == null) {
			LOG.info("No email address found for user " + LogUtil.quote(username));
			return Optional.empty();
		}
		return EmailAddress.emailAddress(address);
	}
}
