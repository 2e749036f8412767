package com.taldezo.iam.core.domain.service.jwt;

import com.taldezo.iam.core.misc.util.ticket.SecureTicketEncoder;

/**
 * An interface for a utility class that encodes JWT token payloads symmetrically encrypted.
 */
public interface JwtTicketEncoder extends SecureTicketEncoder {
}
