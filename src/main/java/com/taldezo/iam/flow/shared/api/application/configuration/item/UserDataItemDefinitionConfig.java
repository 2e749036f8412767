package com.taldezo.iam.flow.shared.api.application.configuration.item;

/**
 * Base interface for all user data items, to be implemented by configuration beans.
 *
 */
public interface UserDataItemDefinitionConfig extends EditableItemDefinitionConfig {

    /**
     * Name of the context data name property.
     */
    String CONTEXT_DATA_NAME_ITEM_PROPERTY = "contextDataName";

}
