package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

/**
 * Provides a list of roles.
 */
public interface RoleProviderConfig {

}
