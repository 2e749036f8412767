// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.data;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON:API document with an array of resource objects as primary data; an empty collection is
 * written as an empty array. The document meta is always there and written only when it holds
 * values.
 */
public class CollectionDocument<T> {

    private List<ResourceObject<T>> data = new ArrayList<>();
    private Links links;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private DocumentMetadata meta = new DocumentMetadata();

    public List<ResourceObject<T>> getData() {
        return data;
    }

    public void setData(List<ResourceObject<T>> data) {
        this.data = data;
    }

    public void add(ResourceObject<T> resource) {
        data.add(resource);
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public DocumentMetadata getMeta() {
        return meta;
    }

    public void setMeta(DocumentMetadata meta) {
        this.meta = meta;
    }
}
