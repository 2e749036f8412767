/*
 * Contract for checking custom session attributes. One method judges attributes being added and
 * the other judges deletions by attribute name, each against the given custom attribute
 * definitions.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import java.util.Set;

public interface OAuth2CustomSessionAttributeValidator {

    ValidationResult validateAddAttribute(
            Set<OAuth2CustomSessionAttribute> sessionAttributes,
            Set<OAuth2CustomSessionAttribute> customSessionAttributes);

    ValidationResult validateDeleteAttribute(
            Set<String> attributeNames,
            Set<OAuth2CustomSessionAttribute> customSessionAttributes);
}
