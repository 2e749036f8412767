/*
 * Root of the declared output types: simple values, lists and maps. Each type checks a returned
 * value and builds the stored copy, and describe names the kind of an offending value in error
 * messages.
 */
package com.taldezo.iam.scriptable.domain.model;

import com.taldezo.iam.base.misc.result.Result;

import java.util.List;
import java.util.Map;

/**
 * The declared type of a value returned by a script. Script values reach Java as String, Boolean,
 * Long, Double, List or Map (an empty Lua table is an empty Map).
 */
public sealed interface SupportedScriptOutputType permits SimpleScriptOutputType, ListScriptOutputType, MapScriptOutputType {

    /**
     * Checks a returned value against this type.
     *
     * @param path  where the value was found, for the error message
     * @param value the value returned by the script
     * @return the value as it is stored, or an error message
     */
    Result<Object, String> check(String path, Object value);

    /**
     * Number covers both Long and Double; null and any other class fall through to the last
     * message.
     */
    static String describe(Object value) {
        if (value instanceof String) {
            return "a string";
        } else if (value instanceof Boolean) {
            return "a boolean";
        } else if (value instanceof Number) {
            return "a number";
        } else if (value instanceof List) {
            return "a list";
        } else if (value instanceof Map) {
            return "a map";
        }
        return "a value of an unsupported type";
    }
}
