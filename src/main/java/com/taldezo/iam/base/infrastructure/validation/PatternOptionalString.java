/*
 * Bean Validation constraint for OptionalString values, checked by PatternOptionalStringValidator.
 * Its nested enum maps the allowed flag names to java.util.regex.Pattern bits, so the flags can be
 * combined into one mask when the expression is compiled.
 */
package com.taldezo.iam.base.infrastructure.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A present, non-null string in the annotated {@link com.taldezo.iam.base.misc.data.OptionalString}
 * must match the regular expression {@link #regexp()} as a whole.
 */
@Documented
@Constraint(validatedBy = PatternOptionalStringValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PatternOptionalString {

    // Required expression; "as a whole" means partial matches inside the string fail.
    String regexp();

    // No flags by default, so matching is case-sensitive unless CASE_INSENSITIVE is listed.
    Flag[] flags() default {};

    // The {regexp} placeholder is replaced by the expression when a violation is reported.
    String message() default "must match \"{regexp}\"";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * The {@link java.util.regex.Pattern} flags that may be combined.
     */
    enum Flag {
        /**
         * Each constant carries the matching Pattern bit. Example: CASE_INSENSITIVE and MULTILINE
         * OR together into a single int mask.
         */
        UNIX_LINES(java.util.regex.Pattern.UNIX_LINES),
        CASE_INSENSITIVE(java.util.regex.Pattern.CASE_INSENSITIVE),
        COMMENTS(java.util.regex.Pattern.COMMENTS),
        MULTILINE(java.util.regex.Pattern.MULTILINE),
        DOTALL(java.util.regex.Pattern.DOTALL),
        UNICODE_CASE(java.util.regex.Pattern.UNICODE_CASE),
        CANON_EQ(java.util.regex.Pattern.CANON_EQ);

        /**
         * The Pattern flag bit for this constant.
         */
        private final int value;

        Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
