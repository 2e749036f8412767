package com.taldezo.iam.core.misc.sysmessage;

import jakarta.annotation.Nullable;

import java.util.Date;

/**
 * The interface for the service that renders System Down Time messages.
 * 
 */
public interface MaintenanceMessageService {

	/**
	 * Get a maintenance message for the current online time.
	 * 
	 * @param date
	 *            The time when the system is used in &quot;UTC&quot;.
	 * @param location
	 *            The name of the location to be searched. If not set only the
	 *            location independent entries will be searched.
	 * 
	 * @return The message shall be added to the page of the front channel.
	 * 
	 * @throws MaintenanceMessageException
	 *             An exception occurred generating the message.
	 */
	@Nullable
	MaintenanceMessage getMaintenanceMessage(Date date, @Nullable String location) throws MaintenanceMessageException;

}
