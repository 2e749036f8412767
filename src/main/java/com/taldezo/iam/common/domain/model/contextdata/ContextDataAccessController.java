package com.taldezo.iam.common.domain.model.contextdata;

/**
 * Interface to decouple access controlling from {@link ContextData} business logic.
 */
public interface ContextDataAccessController {

    /**
     * Returns true if {@link ContextData} item is editable by the current user (embedded in access controller implementation).
     * @param key key of the item to check
     * @return true if user can write to {@link ContextData} item
     */
    boolean isEditable(String key);

    /**
     * Returns true if {@link ContextData} item is visible for the current user (embedded in access controller implementation).
     * @param key key of the item to check
     * @return true if user can read from {@link ContextData} item
     */
    boolean isVisible(String key);

}
