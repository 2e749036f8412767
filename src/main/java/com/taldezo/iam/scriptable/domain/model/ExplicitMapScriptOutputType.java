/*
 * Validates a script's returned map against a fixed set of declared keys, each with its own output
 * type and required flag. check only confirms that the value is a map and then hands it to
 * checkEntries. The top-level declaration calls checkEntries directly with an empty prefix. Nested
 * types recurse through each key's own check, carrying a dotted path. The first mismatch ends the
 * check, and the result holds only the declared keys that were present.
 */
package com.taldezo.iam.scriptable.domain.model;

import com.taldezo.iam.base.misc.result.Result;

import lombok.Builder;
import lombok.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A map output whose keys are declared one by one, each with its own type. The map must contain
 * every required key and no undeclared key.
 */
@Value
@Builder
public class ExplicitMapScriptOutputType implements MapScriptOutputType {

    /**
     * Declared keys mapped to their type and required flag; its iteration order sets both the
     * order of checking and the order of the returned map.
     */
    Map<String, SupportedScriptOutput> valueTypes;

    @Override
    public Result<Object, String> check(String path, Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return Result.failure("Output '" + path + "' must be a map but is " + SupportedScriptOutputType.describe(value));
        }
        // The identity mapping widens the map result to Object to match check's signature; the
        // trailing dot makes nested keys read as 'parent.child'.
        return checkEntries(path + ".", valueTypes, map).mapResult(m -> m);
    }

    /**
     * Checks the entries of a map against declared outputs; shared with the top-level declaration.
     *
     * @param prefix prepended to each key in error messages
     */
    static Result<Map<String, Object>, String> checkEntries(String prefix, Map<String, SupportedScriptOutput> declared,
            Map<?, ?> actual) {
        // Sorted so the message lists every undeclared key in a stable order, e.g. prefix 'out.'
        // and extra keys c and b give "Undeclared output(s): 'out.b', 'out.c'".
        TreeSet<String> undeclared = new TreeSet<>();
        actual.keySet().forEach(k -> undeclared.add(String.valueOf(k)));
        undeclared.removeAll(declared.keySet());
        if (!undeclared.isEmpty()) {
            return Result.failure("Undeclared output(s): " + String.join(", ", undeclared.stream().map(k -> "'" + prefix + k + "'").toList()));
        }
        Map<String, Object> checked = new LinkedHashMap<>();
        for (Map.Entry<String, SupportedScriptOutput> entry : declared.entrySet()) {
            String key = entry.getKey();
            Object actualValue = actual.get(key);
            // A key mapped to null counts as missing, so an optional key may be absent or null and
            // is then left out of the result.
            if (actualValue == null) {
                if (entry.getValue().isRequired()) {
                    return Result.failure("Required output '" + prefix + key + "' is missing");
                }
                continue;
            }
            Result<Object, String> element = entry.getValue().getOutputType().check(prefix + key, actualValue);
            if (element.isFailure()) {
                return Result.failure(element.getFailure());
            }
            checked.put(key, element.get());
        }
        return Result.result(Collections.unmodifiableMap(checked));
    }
}
