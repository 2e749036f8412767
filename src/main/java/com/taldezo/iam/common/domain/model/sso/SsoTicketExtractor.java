/*
 * Contract for pulling a raw SSO ticket string from the request, empty when none is found.
 */
package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.credential.SsoTicketExtractorConfig;

import java.util.Optional;

@LogicForConfig(SsoTicketExtractorConfig.class)
public interface SsoTicketExtractor {
    Optional<String> extract();
}
