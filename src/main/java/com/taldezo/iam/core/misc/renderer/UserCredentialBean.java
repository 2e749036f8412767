package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import java.util.Date;
import java.util.Map;

/**
 * Interface of access functions for a user formed by the token generator.
 */
public interface UserCredentialBean
{
	/**
	 * Answers if the user is marked as invalid.
	 *
	 * @return The invalid
	 */
	boolean isInvalid();

	/**
	 * Answers if the order flag is set.
	 *
	 * @return The order flag of the credential
	 */
	boolean getOrderFlag();

	/**
	 * Answers the user who has ordered the credential.
	 *
	 * @return The user
	 */
	String getOrderUser();


	/**
	 * Answers the date when the credential was ordered.
	 *
	 * @return The date
	 */
	Date getOrderDate();

	/**
	 * Method for resetting the order.
	 */
	void resetOrder();

	/**
	 * The other credential delivery dates of the user.
	 *
	 * @return The other credential delivery dates
	 */
	Date[] getOtherCredentialsDeliveryDates();

	/**
	 * Sets the new secret for the user.
	 *
	 * @param newSecret    The new secret
	 * @param hashFunction Hash function to use
	 * @param now          Current time to use
	 */
	void setSecret(String newSecret, final PasswordHash hashFunction, long now);

	/**
	 * Answer the user name.
	 *
	 * @return The user name
	 */
	String getUsername();

	/**
	 * Gets the container of the user's context data.
	 *
	 * @return The container for the external data of the parameter map
	 */
	Map<String, Object> getContextDataContainer();

	/**
	 * Stores the user.
	 *
	 * @throws NotFoundException  Raised if the user name cannot be found
	 * @throws NotUniqueException Raised if the user name is not unique
	 * @throws PersisterException Raised if any other error of the persistence layer occurs
	 */
	void store() throws NotFoundException, NotUniqueException, PersisterException;
}
