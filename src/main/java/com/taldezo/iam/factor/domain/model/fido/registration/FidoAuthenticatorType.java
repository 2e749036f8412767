/*
 * Selects which authenticators are accepted: any, only roaming ones, or only bound ones.
 */
package com.taldezo.iam.factor.domain.model.fido.registration;

public enum FidoAuthenticatorType {
	ALL,
	ROAMING_ONLY,
	BOUND_ONLY
}
