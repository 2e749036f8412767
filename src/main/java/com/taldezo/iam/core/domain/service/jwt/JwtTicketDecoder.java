package com.taldezo.iam.core.domain.service.jwt;

import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;

/**
 * An interface for a utility class that decodes JWT token payloads symmetrically encrypted.
 */
public interface JwtTicketDecoder extends TicketDecoder {

	String getUsernameTicketKey();

}
