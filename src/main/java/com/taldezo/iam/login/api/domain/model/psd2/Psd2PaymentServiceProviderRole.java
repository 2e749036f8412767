package com.taldezo.iam.login.api.domain.model.psd2;

import java.util.Arrays;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * PSD2 Payment Service Provider Roles.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public enum Psd2PaymentServiceProviderRole {
	/**
	 * The Account Information role.
	 */
	ACCOUNT_INFORMATION("PSP_AI"),
	/**
	 * The Payment Initiation role.
	 */
	PAYMENT_INITIATION("PSP_PI"),
	/**
	 * The Account Servicing role.
	 */
	ACCOUNT_SERVICING("PSP_AS"),
	/**
	 * The Issuing card role.
	 */
	ISSUING_CARD("PSP_IC");

	/**
	 * This is the code such as "PSP_AI", which parse() compares against, not the enum constant
	 * name.
	 */
	private final String name;

	/**
	 * A null or unknown code yields an empty Optional rather than throwing.
	 */
	public static Optional<Psd2PaymentServiceProviderRole> parse(String nameToParse) {
		return
				Arrays.stream(Psd2PaymentServiceProviderRole.values())
						.filter(role -> role.getName().equals(nameToParse))
						.findFirst();
	}
}
