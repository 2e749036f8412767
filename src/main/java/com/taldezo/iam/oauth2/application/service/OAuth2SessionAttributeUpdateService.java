package com.taldezo.iam.oauth2.application.service;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2CustomSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2CustomSessionAttributeValidator;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Handles updates to the custom attributes of an OAuth2 session.
 */
public class OAuth2SessionAttributeUpdateService {
    private final Provider<OAuth2CustomSessionAttributeValidator> attributeValidator;

    @Inject
    public OAuth2SessionAttributeUpdateService(Provider<OAuth2CustomSessionAttributeValidator> attributeValidator) {
        this.attributeValidator = attributeValidator;
    }

    /**
     * Validates the update of custom attributes for a given OAuth2 session and applies them to the session.
     * Deletions are validated and applied first, then additions and updates.
     * The first invalid validation result is returned and the remaining steps are skipped.
     *
     * @param session                  the OAuth2 session to update
     * @param updatedCustomAttributes  the list of custom attributes to update
     */
    public ValidationResult validateAndExecuteUpdateRequest(OAuth2ExtendedSession session, List<AttributeUpdate> updatedCustomAttributes) {
        // delete requests
        ValidationResult deleteAttributesValidationResult = deleteAttributes(session, updatedCustomAttributes);
        // Each step applies its changes to the session before the next step is validated. A later
        // failure does not restore attributes already deleted.
        if (deleteAttributesValidationResult.isNotValid()) {
            return deleteAttributesValidationResult;
        }

        // delete attributes that are explicitly "changed"
        ValidationResult deleteAttributesToUpdateValidationResult = deleteAttributesToUpdate(session, updatedCustomAttributes);
        if (deleteAttributesToUpdateValidationResult.isNotValid()) {
            return deleteAttributesToUpdateValidationResult;
        }

        // add / update attributes that are not marked as "delete"
        ValidationResult validationResultForAddition = addNewAttributes(session, updatedCustomAttributes);
        if (validationResultForAddition.isNotValid()) {
            return validationResultForAddition;
        }

        return ValidationResult.valid();
    }

    /**
     * Entries with a null value select the keys to delete, and duplicate keys collapse into one.
     * If the validator rejects the set, nothing is deleted.
     */
    private ValidationResult deleteAttributes(OAuth2ExtendedSession session, List<AttributeUpdate> updatedCustomAttributes) {
        // delete requests
        Set<String> attributesToDelete = updatedCustomAttributes.stream()
            .filter(AttributeUpdate::isDeleteRequest)
            .map(AttributeUpdate::key)
            .collect(Collectors.toSet());
        if (attributesToDelete.isEmpty()) {
            return ValidationResult.valid();
        }
        ValidationResult validationResult = attributeValidator.get().validateDeleteAttribute(attributesToDelete, session.customAttributes());
        if (validationResult.isValid()) {
            session.deleteCustomAttributes(attributesToDelete);
            return ValidationResult.valid();
        }
        return validationResult;
    }

    /**
     * Existing keys that receive a new value are removed first, so the addition step sees them as
     * absent. Because this is validated as a deletion, an attribute that may not be deleted cannot
     * be changed either. Keys not yet present are left out.
     */
    private ValidationResult deleteAttributesToUpdate(OAuth2ExtendedSession session, List<AttributeUpdate> updatedCustomAttributes) {
        // delete attributes that are explicitly "changed"
        Set<String> attributesToDelete = updatedCustomAttributes.stream()
            .filter(Predicate.not(AttributeUpdate::isDeleteRequest))
            .map(AttributeUpdate::key)
            .filter(session::hasCustomAttribute)
            .collect(Collectors.toSet());
        if (attributesToDelete.isEmpty()) {
            return ValidationResult.valid();
        }
        ValidationResult validationResult = attributeValidator.get().validateDeleteAttribute(attributesToDelete, session.customAttributes());
        if (validationResult.isValid()) {
            session.deleteCustomAttributes(attributesToDelete);
            return ValidationResult.valid();
        }
        return validationResult;
    }

    /**
     * Validated against the attributes that remain after both deletion steps. Non-empty input
     * always reaches the validator.
     */
    private ValidationResult addNewAttributes(OAuth2ExtendedSession session, List<AttributeUpdate> updatedCustomAttributes) {
        // add / update attributes that are not marked as "delete"
        Set<OAuth2CustomSessionAttribute> newAttributes = updatedCustomAttributes.stream()
            .filter(Predicate.not(AttributeUpdate::isDeleteRequest))
            .map(OAuth2SessionAttributeUpdateService::createOAuth2CustomSessionAttribute)
            .collect(Collectors.toSet());
        if (newAttributes.isEmpty()) {
            return ValidationResult.valid();
        }
        ValidationResult validationResult = attributeValidator.get().validateAddAttribute(newAttributes, session.customAttributes());
        if (validationResult.isValid()) {
            session.addCustomAttributes(newAttributes);
            return ValidationResult.valid();
        }
        return validationResult;
    }

    /**
     * requireNonNull cannot fail here, because only entries that are not delete requests are
     * mapped.
     */
    private static OAuth2CustomSessionAttribute createOAuth2CustomSessionAttribute(AttributeUpdate entry) {
        return OAuth2CustomSessionAttribute.builder()
            .name(entry.key())
            .value(Objects.requireNonNull(entry.value()))
            .build();
    }

    /**
     * Represents an update on an OAuth2 session attribute.
     * If the value is {@code null}, the update is a request to delete the attribute.
     *
     * @param key the name of the attribute to update
     * @param value the value of the attribute. If {@code null}, the attribute will be deleted.
     */
    public record AttributeUpdate(String key, @Nullable String value) {
        /**
         * Only null marks a deletion; an empty string is stored as a value.
         */
        public boolean isDeleteRequest() {
            return value == null;
        }
    }
}
