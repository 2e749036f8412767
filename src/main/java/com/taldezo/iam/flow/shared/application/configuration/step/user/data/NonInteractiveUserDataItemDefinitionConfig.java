package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.common.api.application.configuration.valueprovider.ValueProviderConfig;

/**
 * Common interface declaration for the non-interactive configuration of user data item definitions.
 */
public interface NonInteractiveUserDataItemDefinitionConfig {

    /**
     * Returns the context data name of the context data.
     *
     * @return the context data name of the context data
     */
    String getContextDataName();

    /**
     * Returns the configured value provider.
     *
     * @return the configured value provider
     */
    ValueProviderConfig getValueProviderConfig();
}
