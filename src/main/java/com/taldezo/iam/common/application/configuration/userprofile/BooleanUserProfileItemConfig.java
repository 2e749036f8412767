/*
 * Configures a boolean user profile item, shown as a checkbox and stored in the user's context
 * data under the matching property name. A required item forces the user to check it, for example
 * to accept terms. Shared settings live in UserProfileItemConfigBase. getProfileItemLogic turns
 * this config into a BooleanProfileItemLogic, and getItemType reports BOOLEAN.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.common.domain.model.user.profileitems.BooleanProfileItemLogic;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A configurable user profile item of type boolean. This will be represented as a checkbox in input form. "
                    + "The selected value is added to the user's context data, provided that the property name matches the "
                    + "property name in the configured user data. If the item is configured as not optional, the user is "
                    + "forced to check the field before they are allowed to continue. This can be used to require the user "
                    + "to accept terms and conditions.")
@NoArgsConstructor
public class BooleanUserProfileItemConfig extends UserProfileItemConfigBase {

    /**
     * When true the value is stored as a java.lang.Boolean, and when false as a String. Through
     * the builder it defaults to false, since the annotation default applies only where the plugin
     * framework fills properties.
     */
    @BooleanProperty(description = "Determines whether the value should be saved as a java.lang.Boolean object. "
                            + "If this is not selected, "
                            + " the value is saved as a String.",
                    defaultValue = "true", optional = true)
    private boolean formatAsBooleanObject;

    /**
     * The builder sits on the constructor rather than the class, so it also exposes the inherited
     * base fields that the constructor forwards to super.
     */
    @Builder
    public BooleanUserProfileItemConfig(String stringResourceKey, String propertyName, boolean optional,
                                        boolean modifiable, boolean validateOnlyChangedValues, boolean sortable,
                                        boolean formatAsBooleanObject) {
        // The base constructor must run first, which is why the base settings pass through before
        // this class sets its own flag.
        super(stringResourceKey, propertyName, optional, modifiable, validateOnlyChangedValues, sortable);
        this.formatAsBooleanObject = formatAsBooleanObject;
    }

    @Override
    public BooleanProfileItemLogic getProfileItemLogic() {
        // Only formatAsBooleanObject, optional, modifiable and validateOnlyChangedValues reach the
        // logic object. The other base settings stay on the config.
        return BooleanProfileItemLogic.builder()
                .formatAsBooleanObject(formatAsBooleanObject)
                .optional(isOptional())
                .modifiable(isModifiable())
                .validateOnlyChangedValues(isValidateOnlyChangedValues())
                .build();
    }

    @Override
    public ProfileItemType getItemType() {
        // The constant tells callers how to treat this item, for instance rendering a checkbox
        // rather than a text field.
        return ProfileItemType.BOOLEAN;
    }
}
