package com.taldezo.iam.core.misc.sysmessage;

import java.util.Date;
import java.util.Set;

/**
 * A message is looked up by its name, which is the key for getMaintenanceMessageByName.
 * getValidFrom and getValidTo bound the down time, and isActive switches it on or off. A null
 * getLocation makes the message apply to every location.
 */
public interface MaintenanceMessage {

	/**
	 * The name property returned here is unique for this system.
	 *
	 * @return the name of the maintenance message
	 */
	String getName();

	/**
	 * @param language
	 *            ISO 639-1 language code to select the message in
	 *
	 * @return Returns the message for language, may be empty string if not
	 *         specified in DD.
	 */
	String getMessage(String language);

	/**
	 * @return Returns a <code>Set&lt;String&gt;</code> of all supported
	 *         languages in lowercase. The languages are based on the languages
	 *         of the Dictionary.
	 */
	Set<String> getLanguages();

	/**
	 * @return If the system is available. I.e. if this indicates a down time.
	 */
	boolean isSystemAvailable();

	/**
	 * Returns the state of this message, i.e. indicates whether this down time
	 * announcement is currently active.
	 *
	 * @return the state of this down time
	 */
	boolean isActive();

	/**
	 * Returns the start time of this announcement.
	 * 
	 * @return the absolute start time of the down time as <code>Date</code>
	 */
	Date getValidFrom();

	/**
	 * Returns the end time of the announcement.
	 * 
	 * @return the absolute end time of the down time as <code>Date</code>.
	 */
	Date getValidTo();

	/**
	 * @return the location that this entry is valid for, Can be null, which
	 * indicates that this message should be shown irrespective of the actual location.
	 */
	String getLocation();

}
