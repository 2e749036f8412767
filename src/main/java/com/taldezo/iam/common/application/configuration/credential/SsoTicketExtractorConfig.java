package com.taldezo.iam.common.application.configuration.credential;

/**
 * Represents a ticket extractor type in the configuration.
 */
public interface SsoTicketExtractorConfig {
}
