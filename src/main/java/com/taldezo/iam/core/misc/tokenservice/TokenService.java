package com.taldezo.iam.core.misc.tokenservice;

/**
 * Service interface for managing tokens. The most important function of this interface is to clean up user specific
 * tokens when the user entity is deleted using {@link #handleUserDeleted(String, String)}.
 * 
 */
public interface TokenService {
	
	/**
	 * Handles a user deleted event by removing all connected tokens.
	 * <p>
	 * The first parameter represents the unique username.
	 * 
	 * @param username the id of the user which was deleted
	 * @param adminname the id of the administrator who performed the operation
	 * 
	 * @throws TokenServiceException  if a problem occurs while handling the token of the user.
	 */
	void handleUserDeleted(String username, String adminname) throws TokenServiceException;

}
