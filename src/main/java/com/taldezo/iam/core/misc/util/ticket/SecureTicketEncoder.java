/*
 * Marker subtype of TicketEncoder that adds no methods of its own.
 */
package com.taldezo.iam.core.misc.util.ticket;

public interface SecureTicketEncoder extends TicketEncoder {

}
