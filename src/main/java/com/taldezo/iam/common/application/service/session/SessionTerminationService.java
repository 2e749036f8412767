/*
 * Declares two ways to end the current sessions: plain termination, or termination using clear.
 */
package com.taldezo.iam.common.application.service.session;

public interface SessionTerminationService {

	void terminateSessions();
	void terminateSessionsUsingClear();

}
