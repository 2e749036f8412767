package com.taldezo.iam.base.api.domain.model.validation;

/**
 * Each id equals its constant's name. ValidationErrors keys its message templates by this id, so
 * an id without a map entry yields an empty message.
 */
public enum GenericError implements ValidationResultType {
    /**
     * Generic error message to indicate that a required value is missing
     */
    REQUIRED("REQUIRED"),
    /**
     * Generic error message to indicate that a possible null value is a null value
     */
    NOT_NULL("NOT_NULL"),
    /**
     * Generic error message to indicate that a String is doesn't match pattern
     */
    WRONG_FORMAT("WRONG_FORMAT"),
    /**
     * Generic error message to indicate that a resource is not unique
     */
    NOT_UNIQUE("NOT_UNIQUE"),
    /**
     * Generic error message to indicate that a date is before
     */
    BEFORE("BEFORE"),
    /**
     * Generic error message to indicate that a date is after
     */
    AFTER("AFTER"),
    /**
     * The value is static and cannot be added
     */
    NOT_ADDABLE("NOT_ADDABLE"),
    /**
     * The value is too short
     */
    MIN_LENGTH("MIN_LENGTH"),
    /**
     * The value is too long
     */
    MAX_LENGTH("MAX_LENGTH"),
    /**
     * The value is static and cannot be removed
     */
    NOT_REMOVABLE("NOT_REMOVABLE"),
    /**
     * The value is invalid.
     */
    INVALID_VALUE("INVALID_VALUE"),
    /**
     * The value is outside the allowed range.
     */
    OUTSIDE_RANGE("OUTSIDE_RANGE"),
    /**
     * The value is read-only.
     */
    READ_ONLY("READ_ONLY"),
    /**
     * The value or the entity could not be found.
     */
    NOT_FOUND("NOT_FOUND"),
    /**
     * The value or entity was unexpected
     */
    UNEXPECTED("UNEXPECTED"),
    /**
     * The value or entity conflicts with other values from the request or with already existing entities.
     */
    CONFLICT("CONFLICT"),
    /**
     * An element has an invalid name.
     */
    INVALID_ELEMENT_NAME("INVALID_ELEMENT_NAME");

    /**
     * Kept apart from name() so that a constant can be renamed without changing the id that
     * callers and message lookups use.
     */
    private final String id;

    GenericError(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
