/*
 * Creates a PasswordOperations for a given user, pairing that user with this factory's
 * secret-string generator and hash function. Both are fixed at construction, so every
 * PasswordOperations created by one factory shares them. A builder that omits one leaves it null.
 */
package com.taldezo.iam.common.application.service.password;

import com.taldezo.iam.common.domain.model.password.PasswordOperations;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class PasswordOperationsFactory {

	private SecretStringGenerator generator;
	private PasswordHash hashFunction;

	public PasswordOperations passwordOperations(final AuthUserBean user) {
		return new PasswordOperations(user, generator, hashFunction);
	}

}
