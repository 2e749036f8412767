/*
 * Defines the two event log types, warning and error, that CRL checking uses when logging through
 * ELogger.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogTypeFactory;

public final class CRLLogTypes {

    private CRLLogTypes() {
    }

    /**
     * The category and its number are combined with the ids 1 and 2 below to give distinct log
     * types.
     */
    private static final ELogTypeFactory SYSTEM_FACTORY = new ELogTypeFactory("CRL-CHECK", 1);

    public static final ELogType CRL_WARN = SYSTEM_FACTORY.create(1L, "CRL Checker warning");
    public static final ELogType CRL_ERR = SYSTEM_FACTORY.create(2L, "CRL Checker error");

}
