package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;

/**
 * Handler needing the Cronto handler after configuration. May be called again to apply updated
 * configuration.
 */
public interface PushAppHandlerConfig extends PushAppHandler {

	/**
	 * Initialize or update configuration.
	 * Pass handler instance to be able to use its functionality.
	 */
	void initialize(VascoCrontoHandler crontoHandler);
}
