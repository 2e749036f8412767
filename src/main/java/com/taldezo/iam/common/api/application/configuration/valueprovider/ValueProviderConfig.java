package com.taldezo.iam.common.api.application.configuration.valueprovider;

/**
 * Configure an attribute provider that can be used for {@link Attribute} types, where the provided value depends on a systems state and dynamically
 * changes e.g. the system-date, or the current user name. Values provided with this provider should never be stored in the textual representation
 * as configured by the particular methods invoked when configuring the provider. Instead values are always transformed back to the text
 * representation when providing an attribute value to external clients.<br>
 * Applies only to {@link UserCredential} attributes.
 */
public interface ValueProviderConfig {

}
