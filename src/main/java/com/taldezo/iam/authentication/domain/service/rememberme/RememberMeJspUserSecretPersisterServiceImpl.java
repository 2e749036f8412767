/*
 * Finds the HMAC key for a JSP remember-me token by treating the key id as a username and loading
 * that user's stored credential. Only the credential's current data is used. The base64 string is
 * decoded and kept only when it is long enough for the validator's default HMAC algorithm. Each
 * rejected case gives an empty result instead of an exception.
 */
package com.taldezo.iam.authentication.domain.service.rememberme;

import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspTokenHmacKey;
import com.taldezo.iam.authentication.domain.model.rememberme.RememberMeJspTokenHmacKeyId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACSigner;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;

import org.apache.commons.lang3.ArrayUtils;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.elog.api.ELoggerFactory.getLogger;
import static lombok.AccessLevel.PACKAGE;
import static org.apache.commons.codec.binary.Base64.decodeBase64;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * The constructor is package-private, so code outside the package creates instances through the
 * generated builder.
 */
@Builder @AllArgsConstructor(access = PACKAGE)
public final class RememberMeJspUserSecretPersisterServiceImpl implements RememberMeJspUserSecretPersisterService {

	private static final ELogger LOG = getLogger(RememberMeJspUserSecretPersisterServiceImpl.class);

	private final CredentialPersister credentialPersister;

	@Override
	public Optional<RememberMeJspTokenHmacKey> findBy(RememberMeJspTokenHmacKeyId jwtKeyId) {
		return getCurrentSecret(jwtKeyId.getId()).map(RememberMeJspTokenHmacKey::rememberMeHmacKey);
	}


	/**
	 * Returns empty when loading throws PersisterException, when the credential is not active or
	 * has no current data, when the stored string is blank, or when it decodes to no bytes.
	 */
	private Optional<byte[]> getCurrentSecret(final String username) {
		// we do not want to reuse the secrets from other caches like historic ⇒ use current secret only.
		CredentialBean c;
		try {
			c = credentialPersister.getPersistentCredentialByUsername(username);
		} catch (final PersisterException e) {
			LOG.info("Error loading JSP Remember-Me secret credential for user " + quote(username) + ": " + e.getMessage());
			return Optional.empty();
		}

		if (!c.isReallyActive() || !c.hasCurrentData()) {
			return Optional.empty();
		}

		String currentSecretB64 = c.getCurrent().getStringData();

		if (isBlank(currentSecretB64)) {
			return Optional.empty();
		}
		final byte[] secretBytes = decodeBase64(currentSecretB64);
		if (ArrayUtils.isEmpty(secretBytes)) {
			return Optional.empty();
		}
		if (!isRememberMeSecretApplicable(secretBytes)) {
			LOG.debug("Current JSP Remember-Me user secret not applicable for signature algorithm.");
			return Optional.empty();
		}
		return Optional.of(secretBytes);
	}

	/**
	 * The key length in bits is checked against what the Nimbus MAC signer accepts. 64 bytes give
	 * 512 bits, which allows HS512. 32 bytes give 256 bits, which allows only HS256, so such a key
	 * is rejected.
	 */
	private static boolean isRememberMeSecretApplicable(final byte[] currentSecret) {
		// ensure secret matches the length for compatible algorithm
		return MACSigner.getCompatibleAlgorithms(currentSecret.length * 8)
				.contains(JWSAlgorithm.parse(RememberMeJspTokenValidator.DEFAULT_ALGORITHM.name()));
	}

}
