// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.net.URI;

/**
 * One JSON:API link, written as its URL string.
 */
public class LinkObject {

    private final String href;

    @JsonCreator
    public LinkObject(String href) {
        this.href = href;
    }

    public LinkObject(URI href) {
        this(href.toString());
    }

    @JsonValue
    public String getHref() {
        return href;
    }

    @Override
    public String toString() {
        return href;
    }
}
