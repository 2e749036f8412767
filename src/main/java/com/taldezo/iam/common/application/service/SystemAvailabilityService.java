package com.taldezo.iam.common.application.service;

/**
 * Checks whether the system is available.
 */
public interface SystemAvailabilityService {

	/**
	 * @return true if the system is available and false if the system is unavailable
	 */
	boolean isSystemAvailable();

}
