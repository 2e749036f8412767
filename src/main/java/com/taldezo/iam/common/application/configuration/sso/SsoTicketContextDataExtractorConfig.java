package com.taldezo.iam.common.application.configuration.sso;

/**
 * Base interface for all extractors that may extract any type of context data from a TicketContext.
 */
public interface SsoTicketContextDataExtractorConfig {
}
