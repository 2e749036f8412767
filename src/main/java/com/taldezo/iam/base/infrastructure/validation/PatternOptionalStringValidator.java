/*
 * Checks an OptionalString against a PatternOptionalString regular expression that is compiled
 * once in initialize.
 */
package com.taldezo.iam.base.infrastructure.validation;

import com.taldezo.iam.base.misc.data.OptionalString;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PatternOptionalStringValidator implements ConstraintValidator<PatternOptionalString, OptionalString> {

    private Pattern pattern;

    @Override
    public void initialize(PatternOptionalString parameters) {
        PatternOptionalString.Flag[] flags = parameters.flags();
        int intFlag = 0;
        for (PatternOptionalString.Flag flag : flags) {
            // The flags are merged by bitwise OR of each getValue, so an empty flags array
            // compiles with 0.
            intFlag = intFlag | flag.getValue();
        }
        try {
            pattern = Pattern.compile(parameters.regexp(), intFlag);
        } catch (PatternSyntaxException e) {
            throw e;
        }
    }

    @Override
    public boolean isValid(OptionalString value, ConstraintValidatorContext constraintValidatorContext) {

        // An absent value passes without the pattern being consulted.
        if (!value.hasValue()) {
            return true;
        }

        if (value.value() == null) {
            // let other validators decide if null is valid or not
            return true;
        }

        Matcher m = pattern.matcher(value.value());
        // matches() needs the whole string to match: with regexp [a-z]+, "abc" passes but "abc1"
        // fails.
        return m.matches();
    }

}
