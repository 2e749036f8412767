/*
 * Checks that a returned value has the Java class that matches one simple type, and returns it
 * unchanged if it does.
 */
package com.taldezo.iam.scriptable.domain.model;

import com.taldezo.iam.base.misc.result.Result;

import lombok.Builder;
import lombok.Value;

/**
 * A string, number, integer or boolean output.
 */
@Value
@Builder
public class SimpleScriptOutputType implements SupportedScriptOutputType {

    SimpleScriptValueType type;

    @Override
    public Result<Object, String> check(String path, Object value) {
        boolean matches = switch (type) {
            case STRING -> value instanceof String;
            // Whole numbers arrive as Long, so NUMBER must accept both classes; INTEGER rejects
            // 2.5, which arrives as a Double.
            case NUMBER -> value instanceof Long || value instanceof Double;
            case INTEGER -> value instanceof Long;
            case BOOLEAN -> value instanceof Boolean;
        };
        if (matches) {
            return Result.result(value);
        }
        return Result.failure("Output '" + path + "' must be of type " + type + " but is "
                + SupportedScriptOutputType.describe(value));
    }
}
