/*
 * Carries the input a restriction provider needs for one filter condition: the condition itself,
 * the user schema and the case rule. It has getters but no setters.
 */
package com.taldezo.iam.common.application.query;

import ch.ergon.restal.jsonapi.parameter.FilterParameter;

import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Data structure needed by QueryFilterRestrictionProvider extensions
 */
@Builder
@Getter
@AllArgsConstructor
public class FilterData {
    private FilterParameter.Condition condition;
    private UserSchema schema;
    /**
     * QueryFilter sets this as the negation of its matching case-insensitive flag.
     */
    private boolean caseSensitive;
}
