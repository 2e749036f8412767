package com.taldezo.iam.common.application.configuration.event;

/**
 * Abstraction for different event email recipient configurations.
 *
 * @see EventValueRecipientConfig
 */
public interface EventEmailRecipientConfig {

    /**
     * Specific type for Loginapp.
     */
    interface LoginappEventEmailRecipientConfig extends EventEmailRecipientConfig {
    }

    /**
     * Specific type for Adminapp.
     */
    interface AdminappEventEmailRecipientConfig extends EventEmailRecipientConfig {
    }
}
