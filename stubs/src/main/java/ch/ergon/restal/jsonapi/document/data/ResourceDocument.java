// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.data;

import ch.ergon.restal.jsonapi.Links;
import ch.ergon.restal.jsonapi.document.DocumentMetadata;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON:API document with one resource object as primary data, plus included resources.
 */
public class ResourceDocument<T> {

    private ResourceObject<T> data;
    private List<ResourceObject<?>> included;
    private Links links;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private DocumentMetadata meta = new DocumentMetadata();

    public ResourceDocument() {
    }

    public ResourceDocument(ResourceObject<T> data) {
        this.data = data;
    }

    public ResourceObject<T> getData() {
        return data;
    }

    public void setData(ResourceObject<T> data) {
        this.data = data;
    }

    public List<ResourceObject<?>> getIncluded() {
        return included;
    }

    public void setIncluded(List<ResourceObject<?>> included) {
        this.included = included;
    }

    public void include(ResourceObject<?> resource) {
        if (included == null) {
            included = new ArrayList<>();
        }
        included.add(resource);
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
