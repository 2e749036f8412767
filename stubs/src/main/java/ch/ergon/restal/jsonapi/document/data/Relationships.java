// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.data;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON:API "relationships" object: relationship name to relationship.
 */
public class Relationships {

    private final Map<String, Relationship> relationships = new LinkedHashMap<>();

    @JsonValue
    public Map<String, Relationship> getRelationships() {
        return relationships;
    }

    @JsonAnySetter
    public void addRelationship(String name, Relationship relationship) {
        relationships.put(name, relationship);
    }

    public Relationship getRelationship(String name) {
        return relationships.get(name);
    }
}
