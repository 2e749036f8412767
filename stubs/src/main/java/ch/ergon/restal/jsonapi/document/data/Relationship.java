// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.data;

import ch.ergon.restal.jsonapi.LinkObject;
import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.Metadata;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON:API relationship object: links, meta and resource linkage, which is one identifier (or
 * null) for a to-one relationship and an array for a to-many relationship.
 */
public abstract class Relationship {

    private Links links;
    private Metadata meta;

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public Metadata getMeta() {
        return meta;
    }

    public void setMeta(Metadata meta) {
        this.meta = meta;
    }

    /**
     * A to-one relationship without data, only a "related" link.
     */
    public static ToOneRelationship toOneRelated(URI related) {
        ToOneRelationship relationship = new ToOneRelationship();
        Links links = new Links();
        links.addLink("related", new LinkObject(related));
        relationship.setLinks(links);
        return relationship;
    }

    public static class ToOneRelationship extends Relationship {
        private ResourceIdentifier data;

        public ResourceIdentifier getData() {
            return data;
        }

        public void setData(ResourceIdentifier data) {
            this.data = data;
        }
    }

    public static class ToManyRelationship extends Relationship {
        private List<ResourceIdentifier> data = new ArrayList<>();

        public List<ResourceIdentifier> getData() {
            return data;
        }

        public void setData(List<ResourceIdentifier> data) {
            this.data = data;
        }
    }

    /**
     * Chooses the kind of relationship by the shape of "data": an array is to-many, anything else
     * to-one.
     */
    public static class Deserializer extends StdDeserializer<Relationship> {

        public Deserializer() {
            super(Relationship.class);
        }

        @Override
        public Relationship deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            JsonNode node = parser.readValueAsTree();
            Class<? extends Relationship> kind = node.path("data").isArray() ? ToManyRelationship.class : ToOneRelationship.class;
            return parser.getCodec().treeToValue(node, kind);
        }
    }
}
