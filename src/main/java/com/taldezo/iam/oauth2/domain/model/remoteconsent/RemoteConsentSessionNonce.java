/*
 * Keeps the request nonce in the session so the response nonce can be checked against it.
 */
package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class RemoteConsentSessionNonce implements Serializable {
	private String nonce;

	public RemoteConsentSessionNonce(RemoteConsentRequestNonce requestNonce) {
		nonce = requestNonce.nonce();
	}

	// The stored nonce can be used for a single check only
	public boolean matches(RemoteConsentResponseNonce nonceToVerify) {
		// The nonce is null after a first check or if constructed with null, so every later check
		// fails.
		if (nonce == null) {
			return false;
		}

		var result = nonce.equals(nonceToVerify.nonce());
		// Cleared whether or not the values matched.
		nonce = null;
		return result;
	}
}
