// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.request;

import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON:API document whose primary data is an array of resource identifiers, as sent to change a
 * to-many relationship.
 */
public class ToManyRelationshipDocument {

    private List<ResourceIdentifier> data = new ArrayList<>();

    public List<ResourceIdentifier> getData() {
        return data;
    }

    public void setData(List<ResourceIdentifier> data) {
        this.data = data;
    }
}
