package com.taldezo.iam.core.misc.tanserver;

import com.taldezo.iam.elog.api.ELogTypeFactory;

/**
 * Factory methods for {@link ELogTypeFactory}s that are used in an airlock SSA
 * installation.
 *
 */
public final class LogTypeFactories {

	/**
	 * ELog code length.
	 */
	private static final int LOG_CODE_LENGTH = 4;

	/**
	 * The class only exposes static factories; the private constructor prevents instances.
	 */
	private LogTypeFactories() {
	}

	/**
	 * {@linkplain ELogTypeFactory} used in an airlock SSA installation. This
	 * factory creates ELog-messages that have the type "SYS".
	 */
	public static final ELogTypeFactory SYSTEM_FACTORY = new ELogTypeFactory("SYS", LOG_CODE_LENGTH);

	/**
	 * {@linkplain ELogTypeFactory} used in an airlock SSA installation. This
	 * factory creates ELog-messages that have the type "SAT".
	 */
	public static final ELogTypeFactory SAT_FACTORY = new ELogTypeFactory("SAT", LOG_CODE_LENGTH);

	/**
	 * {@linkplain ELogTypeFactory} used in an airlock SSA installation. This
	 * factory creates ELog-messages that have the type "TRC".
	 */
	public static final ELogTypeFactory TRC_FACTORY = new ELogTypeFactory("TRC", LOG_CODE_LENGTH);

}
