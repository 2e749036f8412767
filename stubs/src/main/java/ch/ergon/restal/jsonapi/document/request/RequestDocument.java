// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.request;

import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.Valid;

/**
 * JSON:API request document: one resource object whose attributes are read as {@code T}. A
 * validated document validates its resource object and the attributes.
 */
public class RequestDocument<T> {

    @Valid
    private ResourceObject<T> data;

    public ResourceObject<T> getData() {
        return data;
    }

    public void setData(ResourceObject<T> data) {
        this.data = data;
    }

    /**
     * The attributes of the primary data, or null when there is no data.
     */
    @JsonIgnore
    public T getDataAttributes() {
        return data == null ? null : data.getAttributes();
    }
}
