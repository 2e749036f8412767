package com.taldezo.iam.core.application.configuration;

/**
 * Marker interface for accepted SSO ticket repository configurations.
 */
public interface AcceptedSsoTicketRepositoryConfig {
}
