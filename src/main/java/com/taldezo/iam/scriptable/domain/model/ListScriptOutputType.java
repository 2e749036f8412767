/*
 * Validates a returned list by checking every element against one element type. It stops at the
 * first failing element and otherwise returns a new unmodifiable list of the checked values.
 */
package com.taldezo.iam.scriptable.domain.model;

import com.taldezo.iam.base.misc.result.Result;

import lombok.Builder;
import lombok.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A list output whose elements all have one type.
 */
@Value
@Builder
public class ListScriptOutputType implements SupportedScriptOutputType {

    SupportedScriptOutputType type;

    @Override
    public Result<Object, String> check(String path, Object value) {
        // An empty Lua table cannot be told apart from an empty map.
        if (value instanceof Map<?, ?> map && map.isEmpty()) {
            // Returning a List here keeps the stored value's kind consistent even when the script
            // returned an empty table.
            return Result.result(Collections.emptyList());
        }
        if (!(value instanceof List<?> list)) {
            return Result.failure("Output '" + path + "' must be a list but is " + SupportedScriptOutputType.describe(value));
        }
        List<Object> checked = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // Indexes in paths start at 1 like Lua's, so the first element of output roles is
            // reported as 'roles[1]'.
            Result<Object, String> element = type.check(path + "[" + (i + 1) + "]", list.get(i));
            if (element.isFailure()) {
                return element;
            }
            checked.add(element.get());
        }
        return Result.result(Collections.unmodifiableList(checked));
    }
}
