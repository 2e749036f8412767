/*
 * Value type for an email address that passed strict parsing. Instances come only from
 * emailAddress, which returns empty for bad input, and isValidAddress applies the same check.
 */
package com.taldezo.iam.base.api.domain.model.email;

import jakarta.annotation.Nullable;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
public final class EmailAddress {
	private final InternetAddress address;

	private EmailAddress(final InternetAddress address) {
		this.address = address;
	}

	public String value() {
		return address.getAddress();
	}

	private static Optional<InternetAddress> validAddress(@Nullable final String inputAddress) {
		// Null, empty and whitespace-only input is rejected before parsing is tried.
		if (StringUtils.isBlank(inputAddress)) {
			return Optional.empty();
		}

		try {
			return Optional.of(new InternetAddress(inputAddress, true));
		} catch (final AddressException e) {
			return Optional.empty();
		}
	}

	public static Optional<EmailAddress> emailAddress(@Nullable final String emailAddress) {
		return validAddress(emailAddress).map(EmailAddress::new);
	}

	public static boolean isValidAddress(@Nullable final String emailAddress) {
		return validAddress(emailAddress).isPresent();
	}
}
