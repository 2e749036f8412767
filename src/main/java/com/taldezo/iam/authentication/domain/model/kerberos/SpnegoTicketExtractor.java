package com.taldezo.iam.authentication.domain.model.kerberos;

import java.util.Optional;

/**
 * Supplies the client's SPNEGO ticket for the current access call.
 */
public interface SpnegoTicketExtractor {
  /**
   * Extracts the raw SPNEGO ticket.
   *
   * @return The extracted ticket or empty if none could be found
   */
  Optional<SpnegoTicket> extractSpnegoTicketHeader();

}
