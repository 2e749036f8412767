// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.data;

import ch.ergon.restal.jsonapi.LinkObject;
import ch.ergon.restal.jsonapi.Links;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.validation.Valid;

import java.net.URI;

/**
 * JSON:API resource object: type, id, attributes of type {@code T}, relationships, links and meta.
 * A resource built from attributes takes its type from the {@link JsonTypeName} of their class.
 */
@JsonPropertyOrder({"type", "id", "attributes", "relationships", "links", "meta"})
public class ResourceObject<T> extends ResourceIdentifier {

    @Valid
    private T attributes;
    private Relationships relationships;
    private Links links;

    public ResourceObject() {
    }

    public ResourceObject(String type, String id, T attributes) {
        super(type, id);
        this.attributes = attributes;
    }

    public T getAttributes() {
        return attributes;
    }

    public void setAttributes(T attributes) {
        this.attributes = attributes;
    }

    public Relationships getRelationships() {
        return relationships;
    }

    public void setRelationships(Relationships relationships) {
        this.relationships = relationships;
    }

    public Relationship getRelationship(String name) {
        return relationships == null ? null : relationships.getRelationship(name);
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    /**
     * A resource without attributes, only type and id.
     */
    public static Builder<Void> builder(String type, String id) {
        return new Builder<>(new ResourceObject<>(type, id, null));
    }

    public static <T> Builder<T> builder(String id, T attributes) {
        JsonTypeName typeName = attributes == null ? null : attributes.getClass().getAnnotation(JsonTypeName.class);
        return new Builder<>(new ResourceObject<>(typeName == null ? null : typeName.value(), id, attributes));
    }

    public static final class Builder<T> {
        private final ResourceObject<T> resource;

        private Builder(ResourceObject<T> resource) {
            this.resource = resource;
        }

        public Builder<T> linkSelf(URI self) {
            if (resource.links == null) {
                resource.links = new Links();
            }
            resource.links.addLink("self", new LinkObject(self));
            return this;
        }

        public Builder<T> withRelationship(String name, Relationship relationship) {
            if (resource.relationships == null) {
                resource.relationships = new Relationships();
            }
            resource.relationships.addRelationship(name, relationship);
            return this;
        }

        public ResourceObject<T> build() {
            return resource;
        }

        /**
         * A document with the built resource as its primary data.
         */
        public ResourceDocument<T> document() {
            return new ResourceDocument<>(resource);
        }
    }
}
