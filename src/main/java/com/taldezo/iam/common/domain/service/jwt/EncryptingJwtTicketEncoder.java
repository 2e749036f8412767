package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.core.misc.util.ticket.SecureTicketEncoder;

/**
 * Encodes a {@link com.taldezo.iam.core.misc.util.ticket.Ticket} into an encrypted JWT ticket string.
 */
public interface EncryptingJwtTicketEncoder extends SecureTicketEncoder {
}
