package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.UserValidator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * This class implements the {@link UserValidator} interface to check whether a field in the context data of the user
 * has a permitted value.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Validates a user based on allowed values in a specified context data field.")
public class ContextDataUserValidator implements UserValidator {

    /**
     * The name of the field in the context data that should be validated.
     */
    @StringProperty(optional = false,
            description = "Name of the context field with the values that should be checked. " +
                    "If the user does not have this context field (i.e. it is null), " +
                    "then the user is considered to be invalid.",
            exampleValues = {"status", "is_locked"})
    private String contextField;

    /**
     * The allowed values for the context data field.
     */
    @StringListProperty(optional = false,
            description = "List of allowed values for the context data field. " +
                    "The field must contain one of these values in order to be valid.",
            exampleElements = {"ACTIVE", "NOT_LOCKED"})
    private List<String> allowedValues;

    private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataUserValidator.class);

    @Override
    public boolean validateUser(final PersistentUser user) {
        // A missing field becomes null. Non-string values are compared by their toString form, so
        // an Integer 1 matches the allowed value "1".
        String value = Objects.toString(user.getContextData().get(contextField), null);
        String logMsg = "Validating user \"" + user.getName() + "\": " + contextField + "=" + value + " => ";

        // Exact, case-sensitive membership: "active" does not match "ACTIVE". A missing field is
        // always invalid.
        if (value == null || !allowedValues.contains(value)) {
            LOG.debug(logMsg + "INVALID!");
            return false;
        }

        LOG.debug(logMsg + "VALID");
        return true;
    }

}
