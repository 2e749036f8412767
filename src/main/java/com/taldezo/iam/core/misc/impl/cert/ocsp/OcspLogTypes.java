/*
 * Holds the OCSP check's warning and error log types, both created by one factory under the
 * OCSP-CHECK name.
 */
package com.taldezo.iam.core.misc.impl.cert.ocsp;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogTypeFactory;

/**
 * Log type aliases for OCSP certificate check.
 */
public final class OcspLogTypes {

    /**
     * Private so the class is never instantiated; only its constants are used.
     */
    private OcspLogTypes() {
    }

    private static final ELogTypeFactory
            SYSTEM_FACTORY = new ELogTypeFactory("OCSP-CHECK", 1);

    public static final ELogType OCSP_WARN = SYSTEM_FACTORY.create(1L, "OCSP Checker warning");

    public static final ELogType OCSP_ERR = SYSTEM_FACTORY.create(2L, "OCSP Checker error");
}
