package com.taldezo.iam.flow.shared.application.configuration.uitenantid;

/**
 * Provides the configuration of the rules to determine the UI Tenant ID.
 */
public interface UiTenantIdRuleConfig {
}
