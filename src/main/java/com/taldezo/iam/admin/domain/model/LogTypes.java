/*
 * Declares the admin application's two log types, built by one factory configured with the module
 * name AdminApplication and code length 4, under codes 14 and 15.
 */
package com.taldezo.iam.admin.domain.model;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogTypeFactory;

public final class LogTypes {
    private static final int LOG_CODE_LENGTH = 4;

    private static final String LOG_MODULE = "AdminApplication";

    private static final ELogTypeFactory SAT_FACTORY = new ELogTypeFactory(LOG_MODULE, LOG_CODE_LENGTH);

    public static final ELogType ADMIN_ACTION_SAT = SAT_FACTORY.create(14, "Administrator action");
    public static final ELogType ADMIN_INTERNAL_SAT = SAT_FACTORY.create(15, "Internal message");

    private
    LogTypes() {
        /* hide constructor */
    }
}
