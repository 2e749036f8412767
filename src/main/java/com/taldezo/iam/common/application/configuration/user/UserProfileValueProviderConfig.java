package com.taldezo.iam.common.application.configuration.user;

/**
 * Marker interface for user profile value provider configurations.
 */
public interface UserProfileValueProviderConfig {
}
