package com.taldezo.iam.flow.shared.api.application.configuration.item;

/**
 * Base interface for all editable self-service item definitions, to be implemented by configuration beans.
 *
 */
public interface SelfServiceItemDefinitionConfig extends EditableItemDefinitionConfig {

}
