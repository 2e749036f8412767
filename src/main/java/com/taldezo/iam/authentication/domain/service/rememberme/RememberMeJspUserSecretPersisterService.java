/*
 * Finds the HMAC key for a JSP remember-me token by its key id, giving empty when no usable key
 * exists.
 */
package com.taldezo.iam.authentication.domain.service.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspTokenHmacKey;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspTokenHmacKeyId;

import java.util.Optional;

public interface RememberMeJspUserSecretPersisterService {
	Optional<RememberMeJspTokenHmacKey> findBy(RememberMeJspTokenHmacKeyId jwtKeyId);
}
