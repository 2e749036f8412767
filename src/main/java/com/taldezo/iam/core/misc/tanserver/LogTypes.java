package com.taldezo.iam.core.misc.tanserver;

import com.taldezo.iam.elog.api.ELogType;

/**
 * ELog types that shall be used by the login/IAM component.
 *
 */
public final class LogTypes {

	/**
	 * The class holds only constants, and the private constructor prevents instances. Numbers
	 * repeat across factories (1L appears under both SYSTEM_FACTORY and TRC_FACTORY) but not
	 * within one factory. Keep that when adding a type, and pick the factory that matches the
	 * wanted message type.
	 */
	private LogTypes() {
	}

	/**
	 * A resource on a WAM was not found.
	 */
	public static final ELogType RESOURCE_NOT_FOUND = LogTypeFactories.SYSTEM_FACTORY.create(1L, "Resource not found.");

	/**
	 * Configuration error.
	 */
	public static final ELogType CONFIGURATION_ERROR = LogTypeFactories.SYSTEM_FACTORY.create(2L,
			"Configuration error.");

	/**
	 * Time statictics.
	 */
	public static final ELogType TIME_STATISTICS_SYS = LogTypeFactories.SYSTEM_FACTORY.create(3L, "Time statistics");

	/**
	 * Server information.
	 */
	public static final ELogType SERVER_INFO_SYS = LogTypeFactories.SYSTEM_FACTORY.create(4L, "Server information");

	/**
	 * Trace message. This log type is meant to be used a lot in diagnostic mode.
	 */
	public static final ELogType TRACE_MESSAGE = LogTypeFactories.TRC_FACTORY.create(1L, "Trace message");

	/**
	 * Sent Mail.
	 */
	public static final ELogType MAIL_SENT = LogTypeFactories.TRC_FACTORY.create(7L, "Sent Mail");

	/**
	 * Renderer TRC.
	 */
	public static final ELogType RENDERER = LogTypeFactories.TRC_FACTORY.create(8L, "Renderer");

	/**
	 * Checked token.
	 */
	public static final ELogType CHECKED_TOKEN = LogTypeFactories.SAT_FACTORY.create(700L, "check token");

	/**
	 * Ordered new list.
	 */
	public static final ELogType ORDERED_NEW_LIST = LogTypeFactories.SAT_FACTORY.create(701L, "ordered new list");

	/**
	 * Generated new list.
	 */
	public static final ELogType GENERATED_NEW_LIST = LogTypeFactories.SAT_FACTORY.create(702L, "generated new list");

}
