package com.taldezo.iam.common.domain.model.contextdata;

/**
 * Implementation of ContextDataAccessController that denies all access to ContextData items.
 */
public class DenyAllContextDataAccessController implements ContextDataAccessController {

    @Override
    public boolean isEditable(String key) {
        // Refuses every key, including null, so no item is ever editable or visible.
        return false;
    }

    @Override
    public boolean isVisible(String key) {
        return false;
    }

}
