/*
 * Immutable pair of a validation status and an optional description; which constructor is called
 * decides whether a description is present.
 */
package com.taldezo.iam.oauth2.domain.model.validation;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Getter
public final class OAuth2ValidationResult {

    OAuth2ValidationStatus status;

    Optional<String> description;

    public OAuth2ValidationResult(OAuth2ValidationStatus status) {
        this.status = status;
        this.description = Optional.empty();
    }

    /**
     * Optional.of throws NullPointerException on null, so callers without a description must use
     * the other constructor.
     */
    public OAuth2ValidationResult(OAuth2ValidationStatus status, String description) {
        this.status = status;
        this.description = Optional.of(description);
    }

}
