/*
 * Validates and stores a free-text profile value with optional format and uniqueness rules.
 * validate checks presence against optional, matches non-blank text against validationPattern,
 * then, when a uniquenessChecker is configured, searches other users for the same trimmed value
 * through isValueNotUnique. formatForPersistence trims before storage and transformPersistentValue
 * only converts the stored value to a string.
 */
package com.taldezo.iam.common.domain.model.user.profileitems;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserIterator;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Builder(toBuilder = true)
public class StringProfileItemLogic implements UserProfileItemLogic {

    /**
     * If true, the given item is validated only if the value is different from the current value in the profile.
     */
    private final boolean validateOnlyChangedValues;

    private final String propertyName;
    private final boolean optional;
    private final boolean modifiable;
    private final Pattern validationPattern;
    private final UserIterator uniquenessChecker;
    private final boolean checkUniquenessAgainstUsername;
    /**
     * Whether this string profile item was configured as an email address.
     */
    @Getter
    private final boolean emailAddress;

    @Override
    public UserProfileItemLogic.CheckResult validate(Object newValue, Object oldValue, String uid) {
        if (UserProfileItemLogic.validationRequired(newValue, oldValue, validateOnlyChangedValues)) {
            String strValue = Objects.toString(newValue, "");
            if (StringUtils.isBlank(strValue)) {
                if (!optional) {
                    return UserProfileItemLogic.CheckResult.REQUIRED;
                }
            } else if (validationPattern != null) {
                // matches() requires the whole untrimmed string to fit the pattern, while the
                // uniqueness check and persistence use the trimmed value, so surrounding spaces
                // can still fail the format check.
                if (!validationPattern.matcher(strValue).matches()) {
                    return UserProfileItemLogic.CheckResult.WRONG_FORMAT;
                }
            }

            // Reached even for a blank optional value; isValueNotUnique treats blank as unique, so
            // such values pass.
            if (uniquenessChecker != null) {
                if (isValueNotUnique(StringUtils.trim(strValue), uid)) {
                    return UserProfileItemLogic.CheckResult.NOT_UNIQUE;
                }
            }
        }

        return UserProfileItemLogic.CheckResult.IS_OK;
    }

    private boolean isValueNotUnique(String strValue, String uid) {
        if (!StringUtils.isBlank(strValue) && uniquenessChecker != null) {
            try {
                List<String> matchingUserNames = uniquenessChecker.getMatchingUserIds(
                        new String[]{propertyName}, strValue, SearchStrategy.EXACT,
                        checkUniquenessAgainstUsername);
                if (matchingUserNames.isEmpty()) {
                    return false;
                } else {
                    // With no uid to exclude, any match counts as a conflict.
                    if (uid == null) {
                        return true;
                    } else {
                        // Otherwise the value is unique only when the sole match is the user being
                        // validated: matches ['u7'] with uid 'u7' pass, while ['u7','u9'] or
                        // ['u9'] fail.
                        return matchingUserNames.size() > 1 || !matchingUserNames.get(0).equals(uid);
                    }
                }
            } catch (PersisterException e) {
                // Lookup failures are rethrown as StoreFailureException, so validation ends with
                // an error instead of reporting the value as unique or duplicate.
                throw new StoreFailureException("Error searching users for uniqueness check: " + e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public String formatForPersistence(Object value) {
        // Null and whitespace-only values are stored as ''.
        return StringUtils.trimToEmpty(Objects.toString(value, ""));
    }

    @Override
    public Object transformPersistentValue(Object value) {
        // Null stays null; any other stored value is returned as its string form.
        return Objects.toString(value, null);
    }

    @Override
    public boolean isModifiable(Object value) {
        return modifiable;
    }
}
