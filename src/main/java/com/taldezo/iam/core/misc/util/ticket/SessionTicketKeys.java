package com.taldezo.iam.core.misc.util.ticket;

/**
 * common keys in session tickets
 *
 */
public interface SessionTicketKeys {

	/**
	 * Name of the Medusa session ticket cookie
	 */
	String SESSION_TICKET_NAME = "MEDUSA_SESSION_TICKET";

	/**
	 * Ticket key for the user name
	 */
	String TICKET_KEY_USERNAME = "username";

	/**
	 * Ticket key for the user's roles
	 */
	String TICKET_KEY_ROLES = "roles";

	/**
	 * Ticket key for the authentication token ID
	 */
	String TICKET_KEY_AUTH_TOKEN_ID = "authTokenId";

}
