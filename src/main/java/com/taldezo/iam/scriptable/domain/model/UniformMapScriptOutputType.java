/*
 * Checks a returned map whose keys are free and whose values all share one type. The checked
 * values are copied into a new unmodifiable map in the input's iteration order.
 */
package com.taldezo.iam.scriptable.domain.model;

import com.taldezo.iam.base.misc.result.Result;

import lombok.Builder;
import lombok.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map output with any keys whose values all have one type.
 */
@Value
@Builder
public class UniformMapScriptOutputType implements MapScriptOutputType {

    SupportedScriptOutputType valueType;

    @Override
    public Result<Object, String> check(String path, Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return Result.failure("Output '" + path + "' must be a map but is " + SupportedScriptOutputType.describe(value));
        }
        Map<String, Object> checked = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are stored by their string form and nested paths use a dot, e.g. key admin
            // under output roles is reported as 'roles.admin'.
            String key = String.valueOf(entry.getKey());
            Result<Object, String> element = valueType.check(path + "." + key, entry.getValue());
            if (element.isFailure()) {
                // The first failing value ends the check, and its error is returned as is.
                return element;
            }
            checked.put(key, element.get());
        }
        return Result.result(Collections.unmodifiableMap(checked));
    }
}
