/*
 * Contract for header-based SSO ticket extractor settings, adding only a URL-decoding switch.
 */
package com.taldezo.iam.common.application.configuration.sso;

import com.taldezo.iam.common.application.configuration.credential.SsoTicketExtractorConfig;

public interface SsoHeaderTicketExtractorConfig extends SsoTicketExtractorConfig {

	boolean urlDecodeValue();
}
