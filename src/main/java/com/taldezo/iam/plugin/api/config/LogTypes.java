/*
 * Declares the plugin framework's log types from its own SYS factory, and CONFIGURATION_ERROR
 * repeats the code and message of the shared SYS type of that name.
 */
package com.taldezo.iam.plugin.api.config;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogTypeFactory;

/**
 * Log types of the plugin framework.
 */
public final class LogTypes {

	private static final ELogTypeFactory SYS = new ELogTypeFactory("SYS", 4);

	public static final ELogType CONFIGURATION_ERROR = SYS.create(2L, "Configuration error.");
	public static final ELogType PLUGIN_INFO = SYS.create(3L, "Plugin information");

	private LogTypes() {
	}
}
