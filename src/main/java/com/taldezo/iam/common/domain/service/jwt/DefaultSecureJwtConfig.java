/*
 * Holds the shared defaults for secure JWT handling: the ticket key for the user id, the
 * not-before skew, HS512 signing and A256GCM direct encryption.
 * DecryptingJwtTicketDecoderImpl.builder reads the key, the skew and the HMAC algorithm from here.
 */
package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.common.domain.model.jwt.encryption.DirectEncryptionMethod;
import com.taldezo.iam.common.domain.model.jwt.signature.HmacAlgorithm;
import com.taldezo.iam.common.domain.model.jwt.signature.JwsAlgorithmHmac;

public interface DefaultSecureJwtConfig {
	/**
	 * Must stay equal to ExternalizationService.USERID_KEY, or tickets it writes will not carry
	 * the username where the default decoder looks for it.
	 */
	String USERID_KEY = "username";
	/**
	 * The allowed time-skew for the not-before ticket validation
	 */
	int SKEW = 5;

	HmacAlgorithm DEFAULT_HMAC_ALGORITHM = JwsAlgorithmHmac.HS512;
	DirectEncryptionMethod DEFAULT_ENCRYPTION_METHOD = DirectEncryptionMethod.A256GCM;
}
