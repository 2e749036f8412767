// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON:API "links" object: link name (self, related, first, next, ...) to link.
 */
public class Links {

    private Map<String, LinkObject> links = new LinkedHashMap<>();

    @JsonValue
    public Map<String, LinkObject> getLinks() {
        return links;
    }

    public void setLinks(Map<String, LinkObject> links) {
        this.links = new LinkedHashMap<>(links);
    }

    @JsonAnySetter
    public void addLink(String name, LinkObject link) {
        links.put(name, link);
    }
}
