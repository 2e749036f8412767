/*
 * Loads the TinyRadius default dictionary so its attribute definitions are in place, logging any
 * failure as a system error and rethrowing it unchanged.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import org.tinyradius.dictionary.DefaultDictionary;

/**
 * Initializes the TinyRadius server by loading the default dictionary.
 */
final class TinyRadiusServerInitializer {
    private static final ELogger LOG = ELoggerFactory.getLogger(TinyRadiusServerInitializer.class);

    private TinyRadiusServerInitializer() {
       // Throwing here blocks instantiation, even through reflection.
       throw new AssertionError();
    }

    static void initialize() {
        try {
            LOG.debug("Initializing TinyRadius Server.");
            DefaultDictionary.getDefaultDictionary();
        } catch (Throwable e) {
            LOG.error(LogTypes.SERVER_INFO_SYS, "Failed to initialize TinyRadius Server: " + e.getMessage(), e);
            throw e;
        }
    }
}
