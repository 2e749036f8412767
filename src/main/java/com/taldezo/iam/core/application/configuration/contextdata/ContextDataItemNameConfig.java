package com.taldezo.iam.core.application.configuration.contextdata;

/**
 * A context data item name configuration, which only has a name config parameter.
 */
public interface ContextDataItemNameConfig {

    /**
     * Must equal the contextDataName field name in implementations.
     */
    String CONTEXT_DATA_NAME_PROPERTY = "contextDataName";

    String getContextDataName();
}
