/*
 * Restricts a profile value to a fixed list of allowed strings. validate rejects a blank required
 * value and any non-blank value not found in items, and both persistence methods share one filter
 * that replaces non-members with an empty string, so the same rule applies when a value is written
 * and when it is read back.
 */
package com.taldezo.iam.common.domain.model.user.profileitems;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Builder
@Getter
public class ListProfileItemLogic implements UserProfileItemLogic {

    private final boolean validateOnlyChangedValues;
    private final boolean optional;
    private final boolean modifiable;
    private final List<String> items;
    /**
     * Together with resourceKeyPrefix, exposed only through the generated getters; nothing in this
     * class reads them.
     */
    private final boolean itemsAreResourceKeys;
    private final String resourceKeyPrefix;

    @Override
    public UserProfileItemLogic.CheckResult validate(Object newValue, Object oldValue, String uid) {
        if (UserProfileItemLogic.validationRequired(newValue, oldValue, validateOnlyChangedValues)) {
            String strValue = Objects.toString(newValue, "");
            if (!optional) {
                if (StringUtils.isBlank(strValue)) {
                    return UserProfileItemLogic.CheckResult.REQUIRED;
                }
            }

            /* Check the provided value is equal to one of the items */
            if (!StringUtils.isBlank(strValue)) {
                // Membership is an exact, case-sensitive List.contains check on the untrimmed
                // text, so ' a' fails when items holds 'a'.
                if (!items.contains(strValue)) {
                    return UserProfileItemLogic.CheckResult.INVALID_VALUE;
                }
            }
        }
        return UserProfileItemLogic.CheckResult.IS_OK;
    }

    @Override
    public String formatForPersistence(Object value) {
        String strValue = Objects.toString(value, "");
        if (items.contains(strValue)) {
            return strValue;
        }
        return "";
    }

    @Override
    public Object transformPersistentValue(Object value) {
        // Reading applies the write filter again, so a stored value that is no longer in items
        // comes back as ''.
        return formatForPersistence(value);
    }

    @Override
    public boolean isModifiable(Object value) {
        return modifiable;
    }

}
