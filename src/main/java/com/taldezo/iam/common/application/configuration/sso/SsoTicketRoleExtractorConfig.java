package com.taldezo.iam.common.application.configuration.sso;

/**
 * Base interface for all extractors that may extract roles from a TicketContext.
 */
public interface SsoTicketRoleExtractorConfig {
}
