package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;

/**
 * Decodes a JWT ticket string into a {@link com.taldezo.iam.core.misc.util.ticket.Ticket}.
 * This decoder does not only check the signature, but also decrypts the payload.
 */
public interface DecryptingJwtTicketDecoder extends TicketDecoder {
}
