/*
 * Checks each resource identifier in a to-many relationship request body. It collects one error
 * for each blank id, blank type or mismatched type, and each error points at the identifier's
 * position in the data array. The result is valid only when no error was collected.
 */
package com.taldezo.iam.admin.infrastructure;

import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;
import ch.ergon.restal.jsonapi.document.request.ToManyRelationshipDocument;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator for relationship documents.
 */
public final class RelationshipDocumentValidator {
    private RelationshipDocumentValidator() {
        // utility class
    }

    /**
     * type is the resource type that every identifier in the document must carry.
     */
    public static ValidationResult validateRequestDocument(final ToManyRelationshipDocument document, final String type) {
        final List<ResourceIdentifier> resourceIdentifiers = document.getData();
        final List<ValidatorError> resourceIdentifierErrors = new ArrayList<>();
        // Indexes are kept so that each error names its item. For example, if a second identifier
        // has a blank id and type "users" while "groups" is expected, it yields /data[1]/id
        // REQUIRED and /data[1]/type INVALID_VALUE.
        IntStream.range(0, resourceIdentifiers.size()).forEach(i -> {
            final ResourceIdentifier resourceIdentifier = resourceIdentifiers.get(i);
            if (StringUtils.isBlank(resourceIdentifier.getId())) {
                resourceIdentifierErrors.add(idRequiredError(i));
            }
            final String identifierType = resourceIdentifier.getType();
            if (StringUtils.isBlank(identifierType)) {
                resourceIdentifierErrors.add(typeError(i, GenericError.REQUIRED));
            } else if (!identifierType.equals(type)) {
                resourceIdentifierErrors.add(typeError(i, GenericError.INVALID_VALUE));
            }
        });
        // An empty data list produces no errors and is therefore valid.
        return resourceIdentifierErrors.isEmpty() ? ValidationResult.valid() : ValidationResult.invalid(resourceIdentifierErrors);
    }

    private static ValidatorError idRequiredError(final int index) {
        return ValidatorError.validatorError(String.format("/data[%s]/id", index), GenericError.REQUIRED);
    }

    private static ValidatorError typeError(final int index, final GenericError error) {
        return ValidatorError.validatorError(String.format("/data[%s]/type", index), error);
    }
}
