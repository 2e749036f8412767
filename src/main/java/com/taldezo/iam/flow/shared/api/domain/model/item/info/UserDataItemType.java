package com.taldezo.iam.flow.shared.api.domain.model.item.info;

public interface UserDataItemType {

    /**
     * Gets the id of this type.
     *
     * @return the id
     */
    String getId();

    /**
     * Whether values of this type are sensitive.
     *
     * @return the flag of sensitivity.
     */
    default boolean isSensitive() {
        // Not sensitive unless an implementation overrides this, as PASSWORD does.
        return false;
    }

}
