/*
 * Forces TinyRadius's default dictionary to load by requesting it once, logging at debug level
 * first and at error level on any Throwable, which is rethrown unchanged so callers still see the
 * failure.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import org.tinyradius.dictionary.DefaultDictionary;

/**
 * Initializes the {@link org.tinyradius.dictionary.DefaultDictionary}.
 */
final class TinyRadiusInitializer {


	private static final ELogger LOG = ELoggerFactory.getLogger(TinyRadiusInitializer.class);


	private TinyRadiusInitializer() {
		throw new AssertionError();
	}


	@SuppressWarnings("PMD.AvoidCatchingThrowable")
	static void initializeTinyRadius() {
		try {
			LOG.debug("Initializing TinyRadius.");
			// The returned dictionary is discarded; only the side effect of obtaining it matters.
			DefaultDictionary.getDefaultDictionary();
		}
		catch (Throwable e) {
			LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to initialize TinyRadius: " + e.getMessage(), e);
			throw e;
		}
	}

}
