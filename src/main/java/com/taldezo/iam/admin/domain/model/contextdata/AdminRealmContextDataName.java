package com.taldezo.iam.admin.domain.model.contextdata;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/** The name of an administrator context data containing the realm name. */
@RequiredArgsConstructor
public final class AdminRealmContextDataName {

    private final String contextDataName;

    /**
     * Retrieves the admin's realm intended for use in the realm attribute with validation.
     *
     * @param administrator the {@link CurrentAdministrator admin}
     * @return the realm
     * @throws FailureException if the context data containing the value is not a string
     */
    public Optional<String> getValidatedValue(CurrentAdministrator administrator) {
        // An absent entry gives empty, and so does a blank string such as "  ". A value that is
        // not a String throws instead of being skipped.
        return administrator.contextData(contextDataName).map(value -> validateStringType(value, administrator))
                .filter(StringUtils::isNotBlank);
    }

    /**
     * Checks whether the map contains a valid value. The given map is assumed to be an {@link AdminContextData} or a
     * {@link com.taldezo.iam.common.api.domain.model.contextdata.ContextData} where the data is stored as key/value.
     *
     * @param contextDataContainer the ContextData
     * @return true if realm name is available
     */
    public boolean hasValueIn(Map<String, Object> contextDataContainer) {
        // Unlike getValidatedValue, a value that is not a String yields false here instead of
        // throwing.
        return Optional.ofNullable(contextDataContainer.get(contextDataName)).filter(String.class::isInstance)
                .map(String.class::cast).filter(StringUtils::isNotBlank).isPresent();
    }

    private static String validateStringType(final Object contextDataValue,
            final CurrentAdministrator currentAdministrator) {
        if (contextDataValue instanceof String) {
            return (String) contextDataValue;
        } else {
            // The message contains only the value's type name and the admin's name, never the
            // value itself.
            throw new FailureException(String.format("Invalid type %s of admin realm context data for admin %s.",
                    LogUtil.quote(contextDataValue.getClass().getTypeName()), LogUtil.quote(currentAdministrator.getName())));
        }
    }
}
