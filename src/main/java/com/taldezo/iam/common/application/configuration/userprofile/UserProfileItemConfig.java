/*
 * Declares the accessors that profile item configurations expose, the factory for their logic
 * object, and the item type, which defaults to STRING.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemLogic;

public interface UserProfileItemConfig {
    /**
     * These values equal the field names propertyName and sortable in UserProfileItemConfigBase,
     * so lookups by name stay in step with those fields.
     */
    String PROPERTY_NAME_PROPERTY = "propertyName";
    String SORTABLE_PROPERTY = "sortable";

    UserProfileItemLogic getProfileItemLogic();

    String getPropertyName();

    String getStringResourceKey();

    boolean isOptional();

    boolean isSortable();

    boolean isModifiable();

    boolean isValidateOnlyChangedValues();

    /**
     * Implementations that do not override this report STRING; ListUserProfileItemConfig returns
     * LIST.
     */
    default ProfileItemType getItemType() {
        return ProfileItemType.STRING;
    }

    enum ProfileItemType {
        BOOLEAN,
        DATE,
        LIST,
        STRING
    }
}
