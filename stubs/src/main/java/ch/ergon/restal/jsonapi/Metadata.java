// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Free-form JSON:API "meta" object. Written as a plain JSON object of its values; a subclass named
 * by {@link JsonTypeName} also writes its name as "type".
 */
public class Metadata {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    public void addValue(String key, Object value) {
        values.put(key, value);
    }

    @JsonValue
    Map<String, Object> toJson() {
        JsonTypeName typeName = getClass().getAnnotation(JsonTypeName.class);
        if (typeName == null || values.containsKey("type")) {
            return values;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", typeName.value());
        json.putAll(values);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && values.equals(((Metadata) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
