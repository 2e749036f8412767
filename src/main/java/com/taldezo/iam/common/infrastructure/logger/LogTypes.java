/*
 * Log type constants for the REST API. All three are created from one factory and numbered 1 to 3.
 */
package com.taldezo.iam.common.infrastructure.logger;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogTypeFactory;

public final class LogTypes {
	private LogTypes() {
		// to prevent instantiation
	}
	
	/**
	 * This must stay above the constants because static fields are initialized in textual order
	 * and the constants call this factory.
	 */
	private static final ELogTypeFactory TRC_FACTORY = new ELogTypeFactory("REST API", 4);
	public static final ELogType REST_EXCEPTION_HANDLER = TRC_FACTORY.create(1L, "Handling exception in REST.");
	public static final ELogType CONFIGURATION_ERROR = TRC_FACTORY.create(2L, "Configuration error.");
	public static final ELogType REQUEST_ERROR = TRC_FACTORY.create(3L, "Configuration error.");
}
