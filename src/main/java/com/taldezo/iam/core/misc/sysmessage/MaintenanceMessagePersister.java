package com.taldezo.iam.core.misc.sysmessage;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;

import java.util.List;

/**
 * Messages are identified by name: getMaintenanceMessageByName takes only a name, and
 * insertMaintenanceMessage declares NotUniqueException for a message that already exists. Update,
 * delete and lookup declare NotFoundException for an unknown entry. getAllMaintenanceMessages
 * declares only PersisterException, so having no messages at all is not signalled as an error.
 * Callers must handle each declared exception separately.
 */
public interface MaintenanceMessagePersister {

	/**
	 * Persists a maintenance Message.
	 * 
	 * @param message
	 *            The maintenance message.
	 * 
	 * @throws NotUniqueException
	 *             Message already exists.
	 * @throws PersisterException
	 *             An exception occurred while trying to persist the item
	 */

	void insertMaintenanceMessage(MaintenanceMessage message) throws NotUniqueException, PersisterException;

	/**
	 * Updates a maintenance message.
	 * 
	 * @param message
	 *            The maintenance message.
	 * 
	 * @throws NotFoundException
	 *             Entry can not be found.
	 * @throws NotUniqueException
	 *             Message already exists.
	 * @throws PersisterException
	 *             An exception occurred.
	 */
	void updateMaintenanceMessage(MaintenanceMessage message)
					throws NotFoundException, NotUniqueException, PersisterException;

	/**
	 * Delete a maintenance message.
	 * 
	 * @param message
	 *            The maintenance message
	 * 
	 * @throws NotFoundException
	 *             Entry can not be found.
	 * @throws NotUniqueException
	 *             Message already exists.
	 * @throws PersisterException
	 *             An exception occurred.
	 */
	void deleteMaintenanceMessage(MaintenanceMessage message)
					throws NotFoundException, NotUniqueException, PersisterException;

	/**
	 * Retrieve a maintenance message.
	 * 
	 * @param name
	 *            The name of the maintenance message.
	 * 
	 * @return Returns a maintenance message
	 * 
	 * @throws NotFoundException
	 *             Entry can not be found.
	 * @throws NotUniqueException
	 *             Message already exists.
	 * @throws PersisterException
	 *             An exception occurred.
	 */
	MaintenanceMessage getMaintenanceMessageByName(String name)
					throws NotFoundException, NotUniqueException, PersisterException;

	/**
	 * Returns all maintenance messages of this system.
	 * 
	 * @return Returns all maintenance messages.
	 * 
	 * @throws PersisterException
	 *             An exception occurred.
	 */
	List<MaintenanceMessage> getAllMaintenanceMessages() throws PersisterException;

}
