// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.request;

import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;

/**
 * JSON:API document whose primary data is one resource identifier (or null), as sent to update a
 * to-one relationship.
 */
public class ToOneRelationshipDocument {

    private ResourceIdentifier data;

    public ResourceIdentifier getData() {
        return data;
    }

    public void setData(ResourceIdentifier data) {
        this.data = data;
    }
}
