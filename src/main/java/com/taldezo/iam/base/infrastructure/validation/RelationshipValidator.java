/*
 * Checks that a JSON:API request document carries a to-one relationship, named by type, whose
 * resource identifier has an id and that same type. The checks run in a fixed order and stop at
 * the first failure, returning a Result with one error whose path points to the failing member. On
 * success the Result holds the identifier and no errors.
 */
package com.taldezo.iam.base.infrastructure.validation;

import ch.ergon.restal.jsonapi.document.data.Relationship;
import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

@Builder
public final class RelationshipValidator<T> {

    /**
     * Used both as the relationship key looked up in the document and as the resource type the
     * identifier must carry.
     */
    private final String type;

    @Getter
    @Builder
    public static final class Result {

        private final ResourceIdentifier resourceIdentifier;
        @Singular
        private final List<ValidatorError> errors;

        public boolean hasErrors() {

            // errors is never null, because the Singular builder gives an empty list when no error
            // was added.
            return ! errors.isEmpty();
        }
    }

    public Result validate(RequestDocument<T> requestDocument) {
        Result.ResultBuilder builder = Result.builder();
        // A document with no relationships object at all reports /data/relationships as required.
        if (requestDocument.getData().getRelationships() == null) {
            return builder.error(ValidatorError.validatorError("/data/relationships", GenericError.REQUIRED)).build();
        }
        Relationship techClientRelationship = requestDocument.getData().getRelationship(type);
        // instanceof is also false for null, so a missing relationship and a to-many one both
        // report REQUIRED.
        if (!(techClientRelationship instanceof Relationship.ToOneRelationship)) {
            return builder.error(ValidatorError.validatorError("/data/relationships/" + type,
                                                               GenericError.REQUIRED)).build();
        }
        ResourceIdentifier techClientResourceIdentifier =
                ((Relationship.ToOneRelationship) techClientRelationship).getData();
        if (techClientResourceIdentifier == null) {
            return builder.error(ValidatorError.validatorError("/data/relationships/" + type + "/data",
                                                               GenericError.REQUIRED)).build();
        }
        // Each check's path goes one level deeper; with type "account", a missing id reports
        // /data/relationships/account/data/id.
        if (techClientResourceIdentifier.getId() == null) {
            return builder.error(ValidatorError.validatorError("/data/relationships/" + type + "/data/id",
                                                               GenericError.REQUIRED)).build();
        }
        // A null type on the identifier compares unequal and is reported as INVALID_VALUE.
        if (!type.equals(techClientResourceIdentifier.getType())) {
            return builder.error(ValidatorError.validatorError("/data/relationships/" + type + "/data/type",
                                                               GenericError.INVALID_VALUE)).build();
        }
        return builder.resourceIdentifier(techClientResourceIdentifier).build();
    }
}
