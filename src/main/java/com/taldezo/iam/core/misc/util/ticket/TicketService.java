package com.taldezo.iam.core.misc.util.ticket;

import com.taldezo.iam.core.misc.authen.Authentee;

import java.util.List;

/**
 * Interface for a component that offers ticket services.
 */
public interface TicketService {

	/**
	 * Create a ticket object with the specified {@link KeyMultiValue} objects.
	 * 
	 * @param authentee
	 *            the current user
	 * @param items
	 *            the KeyMultiValue objects (i.e., key-valueset pairs) to include in the ticket
	 * 
	 * @return the issued ticket
	 * 
	 * @throws TicketServiceException
	 *             if the ticket creation fails
	 */
	Ticket issueTicket(Authentee authentee, List<KeyMultiValue> items) throws TicketServiceException;

}
