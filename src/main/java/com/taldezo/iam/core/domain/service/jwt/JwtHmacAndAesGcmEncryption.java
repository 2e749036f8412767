package com.taldezo.iam.core.domain.service.jwt;

import com.taldezo.iam.core.domain.model.jwt.JweToken;
import com.taldezo.iam.core.domain.model.jwt.Plaintext;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;

/**
 * The Jwt HMAC and AES GCM encryption of a given plain text.
 */
public interface JwtHmacAndAesGcmEncryption {

	/**
	 * Augments a given plain text with an HMAC and encrypts it using AES in GCM mode.
	 *
	 * @param plaintext
	 * 		The plain text.
	 */
	JweToken hmacAndEncrypt(Plaintext plaintext) throws TicketEncodingException;

	/**
	 * Decrypts a given AES GCM encrypted token. Additionally verifies the token's HMAC.
	 *
	 * @param token
	 * 		The secret token.
	 *
	 * @return The plaintext.
	 *
	 * @throws TicketEncodingException
	 * 		if decryption or HMAC verification fails.
	 */
	Plaintext decryptAndCheckHmac(JweToken token) throws TicketEncodingException;

}
