/*
 * Contract for turning an encrypted JWE ticket back into the signed JWT it wraps, failing with
 * TicketEncodingException.
 */
package com.taldezo.iam.common.domain.service.jwt.encryption;

import com.taldezo.iam.common.domain.model.jwt.encryption.JweToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;

public interface JwtTicketDecrypter
{
    JsonWebSignatureToken decrypt(JweToken jweToken) throws TicketEncodingException;
}
