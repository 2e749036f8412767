package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogTypeFactory;

/**
 * Central list of log types of the login application.
 */
public final class LogTypes {

    /** The length of the log code. */
    private static final int LOG_CODE_LENGTH = 4;

    /** The Airlock Log module of this class. */
    private static final String LOG_MODULE = "AuthServer";

    /** The factory for SAT {@link ELogType}s. */
    private static final ELogTypeFactory SAT_FACTORY = new ELogTypeFactory( LOG_MODULE,
        LOG_CODE_LENGTH );

    /**
     * Numbers are passed to SAT_FACTORY together with the module and the code length of 4.
     */
    public static final ELogType SET_AIRLOCK_CONTROL_COOKIE = SAT_FACTORY.create( 1L, "Setting Airlock control cookie." );

    public static final ELogType IP_RESTRICTION_SAT = SAT_FACTORY.create( 19L, "IP Restriction" );

    public static final ELogType AIRLOCK_ONESHOT = SAT_FACTORY.create( 26L, "Airlock One-Shot" );

    /** The factory for TRC {@link ELogType}s. */
    private static final ELogTypeFactory TRC_FACTORY = new ELogTypeFactory( LOG_MODULE,
        LOG_CODE_LENGTH );

    /**
     * Built with the same module and length as SAT_FACTORY, and reuses number 1, which
     * SET_AIRLOCK_CONTROL_COOKIE also has in SAT_FACTORY.
     */
    public static final ELogType SERVLET_EXCEPTION_HANDLER = TRC_FACTORY.create( 1L, "Handling exception in servlet." );

    /**
     * Holds constants only.
     */
    private LogTypes() {
    }
}
