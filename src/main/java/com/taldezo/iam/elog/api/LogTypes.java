/*
 * Declares the shared log type constants, each made by one of three factories from a group name, a
 * numeric code within that group and a fixed message. Callers use the public constants, while the
 * factories stay private to this class.
 */
package com.taldezo.iam.elog.api;

/**
 * The log types shared by all modules.
 */
public final class LogTypes {

	/**
	 * The factory fields must stay above the constants because static fields initialize in textual
	 * order. A constant declared first would call create on a null factory and fail with
	 * NullPointerException.
	 */
	private static final ELogTypeFactory SYS = new ELogTypeFactory("SYS", 4);
	private static final ELogTypeFactory SAT = new ELogTypeFactory("SAT", 4);
	private static final ELogTypeFactory TRC = new ELogTypeFactory("TRC", 4);

	public static final ELogType RESOURCE_NOT_FOUND = SYS.create(1L, "Resource not found.");
	public static final ELogType CONFIGURATION_ERROR = SYS.create(2L, "Configuration error.");
	public static final ELogType SERVER_INFO_SYS = SYS.create(4L, "Server information");
	public static final ELogType LICENSE_ERROR = SYS.create(5L, "License error.");
	public static final ELogType ILLEGAL_ARGUMENT = SYS.create(6L, "Illegal argument.");
	public static final ELogType REQUEST_ERROR = SYS.create(7L, "Request error.");
	/**
	 * Codes need to be distinct only within one factory, so TRC code 2 and SYS code 2 coexist.
	 * Declaration order here does not follow code order.
	 */
	public static final ELogType DATABASE_ACCESS = TRC.create(2L, "Database access");
	public static final ELogType TRACE_MESSAGE = TRC.create(1L, "Trace message");
	public static final ELogType SMS_GATEWAY = TRC.create(3L, "SMS gateway");
	public static final ELogType WEB_SERVICE = TRC.create(4L, "Web service");
	public static final ELogType EXTERNAL_SERVICE_ACCESS = TRC.create(5L, "External service access");
	public static final ELogType RADIUS_SERVER_ACCESS = TRC.create(6L, "RADIUS server access");
	public static final ELogType REDIS_ACCESS = TRC.create(9L, "Redis access");
	public static final ELogType FUTURAE_SERVER_ACCESS = TRC.create(10L, "Futurae server access");
	public static final ELogType EMAIL_SERVER_ACCESS = TRC.create(11L, "E-mail server access");
	public static final ELogType LDAP_AD_ACCESS = TRC.create(12L, "LDAP/AD access");
	public static final ELogType ADMIN_ACTION_SAT = SAT.create(14L, "Administrator action");
	public static final ELogType CHECK_CREDENTIAL_SAT = SAT.create(16L, "Check user credential.");
	public static final ELogType AUTHENTICATION_FAILED_SAT = SAT.create(20L, "Authentication failed.");

	private LogTypes() {
	}
}
