// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.jackson;

import ch.ergon.restal.jsonapi.document.data.Relationship;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Sets up an ObjectMapper for reading and writing JSON:API documents.
 */
public final class JsonApiJacksonConfigurator {

    private JsonApiJacksonConfigurator() {
    }

    /**
     * Registers the reader that tells to-one from to-many relationships by their "data".
     */
    public static void configure(ObjectMapper mapper) {
        SimpleModule module = new SimpleModule("JsonApiModule");
        module.addDeserializer(Relationship.class, new Relationship.Deserializer());
        mapper.registerModule(module);
    }
}
