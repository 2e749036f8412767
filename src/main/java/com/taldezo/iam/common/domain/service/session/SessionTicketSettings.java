package com.taldezo.iam.common.domain.service.session;

import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.security.util.crypto.IamCipher;

/**
 * Provides additional information necessary for handling the session ticket.
 *
 * @param gatewayPresent is true if a gateway is present
 * @param cipher the cipher used for the session ticket
 * @param legacyDecoder used for the legacy session ticket
 */
public record SessionTicketSettings(boolean gatewayPresent, IamCipher cipher, TicketDecoder legacyDecoder) {
}
