/*
 * Contract for wrapping a signed JWT into an encrypted JWE ticket, reporting failure through
 * TicketEncodingException.
 */
package com.taldezo.iam.common.domain.service.jwt.encryption;

import com.taldezo.iam.common.domain.model.jwt.encryption.JweToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;

public interface JwtTicketEncrypter
{
    JweToken encrypt(final JsonWebSignatureToken payload) throws TicketEncodingException;
}
