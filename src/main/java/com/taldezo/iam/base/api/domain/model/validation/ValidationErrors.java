/*
 * Maps validation error ids to English message templates and fills their ${name} placeholders from
 * caller-supplied arguments. A single shared instance, filled once in the private constructor,
 * serves all lookups through getInstance.
 */
package com.taldezo.iam.base.api.domain.model.validation;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

final class ValidationErrors {

    private static final ELogger LOG = ELoggerFactory.getLogger(ValidationErrors.class);

    private static final ValidationErrors INSTANCE = new ValidationErrors();

    private final Map<String, String> errors = new HashMap<>();

    /**
     * Keys are the ids returned by GenericError.getId, with one template for each of the seventeen
     * constants, so only ids spelled exactly like those find a message.
     */
    private ValidationErrors() {
        // Generic messages
        errors.put(GenericError.WRONG_FORMAT.getId(), "Wrong format.");
        errors.put(GenericError.REQUIRED.getId(), "A value is required.");
        errors.put(GenericError.NOT_NULL.getId(), "The value must not be null.");
        errors.put(GenericError.NOT_UNIQUE.getId(), "The value specified is not unique.");
        errors.put(GenericError.BEFORE.getId(), "The value must be before ${before}.");
        errors.put(GenericError.AFTER.getId(), "The value must be after ${after}.");
        errors.put(GenericError.NOT_ADDABLE.getId(), "The value cannot be added.");
        // Example: args {actualLength=12, maxLength=10} give "The value has length 12, but the
        // maximal length is 10".
        errors.put(GenericError.MAX_LENGTH.getId(), "The value has length ${actualLength}, but the maximal length is ${maxLength}");
        errors.put(GenericError.MIN_LENGTH.getId(), "The value has length ${actualLength}, but the minimal length is ${minLength}");
        errors.put(GenericError.NOT_REMOVABLE.getId(), "The value cannot be removed.");
        errors.put(GenericError.INVALID_VALUE.getId(), "The value is invalid.");
        errors.put(GenericError.OUTSIDE_RANGE.getId(), "The value is outside of the allowed range.");
        errors.put(GenericError.READ_ONLY.getId(), "The value is readonly.");
        errors.put(GenericError.NOT_FOUND.getId(), "A value or entity could not be found.");
        errors.put(GenericError.UNEXPECTED.getId(), "The supplied attribute is unexpected and must not be sent.");
        errors.put(GenericError.CONFLICT.getId(), "The supplied attribute conflicts with other attributes of the request or an already existing entity.");
        errors.put(GenericError.INVALID_ELEMENT_NAME.getId(), "The supplied attribute contains an element with invalid name.");
    }

    /**
     * A null args map is replaced by an empty one, so placeholders with no matching argument are
     * left in the text unchanged rather than causing an error. An unknown id logs a warning and
     * returns an empty string instead of throwing, so callers never receive null here.
     */
    public String getMessage(String id, @Nullable Map<String, Object> args) {
        if (errors.containsKey(id)) {
            return StringSubstitutor.replace(errors.get(id), args != null ? args : Map.of());
        } else {
            LOG.warn(LogTypes.RESOURCE_NOT_FOUND, "there is no translation available for the provided error id '" + id + "'.");
            return "";
        }
    }

    public static ValidationErrors getInstance() {
        return INSTANCE;
    }
}
