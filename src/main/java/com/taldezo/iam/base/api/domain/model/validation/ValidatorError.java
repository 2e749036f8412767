package com.taldezo.iam.base.api.domain.model.validation;

import java.util.Map;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * A single validation error.
 *
 */
@Value
@Builder(toBuilder = true)
public class ValidatorError {

    /**
     * Facilitates access to the {@link ValidationErrors}.
     */
    private final ValidationErrors validationErrors = ValidationErrors.getInstance();

    /** The type of the validation error or success. */
    ValidationResultType type;

    /**
     * The field that is contained in the error.
     *
     * <p>Used to find which field in the input DTO is wrong.</p>
     */
    String field;

    /**
     * In which parameter this value started
     *
     * <p>Used to find which parameter in the input DTO was wrong.</p>
     */
    String sourceParameter;

    /** The validation error parameters. */
    @Singular Map<String, Object> parameters;

    /**
     * A static constructor with a field and type.
     *
     * @param field The name of the field that is contained in the error.
     * @param type The type of the validation error or success.
     *
     * @return a ValidatorError.
     */
    public static ValidatorError validatorError(final String field, final ValidationResultType type) {
        return validatorErrorBuilder(field, type).build();
    }

    /**
     * A static constructor with a field.
     *
     * @param field The name of the field that is contained in the error.
     *
     * @return a ValidatorError.
     */
    public static ValidatorError validatorError(final String field) {
        return validatorErrorBuilder(field).build();
    }

    /**
     * A static constructor with a type.
     *
     * @param type The type of the validation error or success.
     *
     * @return a ValidatorError.
     */
    public static ValidatorError validatorError(final ValidationResultType type) {
        // Leaves field and sourceParameter unset.
        return builder().type(type).build();
    }

    /**
     * Creates a builder with a field and type.
     *
     * @param field The name of the field that is contained in the error.
     * @param type The type of the validation error or success.
     *
     * @return a ValidatorError builder.
     */
    public static ValidatorError.ValidatorErrorBuilder validatorErrorBuilder(final String field,
                                                                             final ValidationResultType type) {
        return builder().field(field).type(type);
    }

    /**
     * Creates a builder with a sourceParameter and type.
     *
     * @param sourceParameter The name of the source parameter of the error.
     * @param type The type of the validation error or success.
     *
     * @return a ValidatorError builder.
     */
    public static ValidatorError.ValidatorErrorBuilder validatorSourceParameterErrorBuilder(
            final String sourceParameter,
            final ValidationResultType type) {
        // Leaves field unset, so the getMessage prefix for such an error reads "Field 'null'".
        return builder().sourceParameter(sourceParameter).type(type);
    }

    /**
     * Creates a builder with a field.
     *
     * @param field The name of the field that is contained in the error.
     *
     * @return a ValidatorError builder.
     */
    public static ValidatorError.ValidatorErrorBuilder validatorErrorBuilder(final String field) {
        return builder().field(field);
    }

    /**
     * Creates a builder with a type.
     *
     * @param type The type of the validation error or success.
     *
     * @return a ValidatorError builder.
     */
    public static ValidatorError.ValidatorErrorBuilder validatorErrorBuilder(final ValidationResultType type) {
        return builder().type(type);
    }

    /**
     * Returns the message for this {@link ValidatorError}, prefixed with the name of the field.
     *
     * @return The text of this error.
     */
    public String getMessage() {
        // Requires a type, because the message is looked up by type id; an error built from a
        // field alone throws NullPointerException here. A null field is printed as "Field 'null'".
        return "Field '" + this.field + "': " + validationErrors.getMessage(type.getId(), this.getParameters());
    }

    @Override
    public String toString() {
        // Shows only the type and the field. The parameters and sourceParameter are left out, and
        // unset values print as "null".
        final StringBuilder sb = new StringBuilder();
        sb.append(type).append(": ").append(field);
        return sb.toString();
    }

}
