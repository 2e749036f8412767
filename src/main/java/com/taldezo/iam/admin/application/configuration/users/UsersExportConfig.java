package com.taldezo.iam.admin.application.configuration.users;

/**
 * Marker interface for user export configurations.
 */
public interface UsersExportConfig {
}
