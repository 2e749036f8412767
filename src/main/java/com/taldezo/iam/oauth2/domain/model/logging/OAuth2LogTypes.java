/*
 * Holds the OAuth 2.0 log type constant, built from a single factory with the "OAUTH2" prefix. The
 * private constructor prevents instances.
 */
package com.taldezo.iam.oauth2.domain.model.logging;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogTypeFactory;

public final class OAuth2LogTypes {

	private static final ELogTypeFactory OAUTH2_FACTORY = new ELogTypeFactory("OAUTH2", 4);

	public static final ELogType OAUTH2_MESSAGE = OAUTH2_FACTORY.create(1L, "Message from OAuth 2.0.");

	private OAuth2LogTypes() {
	}
}
