// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.parameter;

import ch.ergon.restal.jsonapi.LinkObject;
import ch.ergon.restal.jsonapi.Links;

import jakarta.ws.rs.core.UriBuilder;

/**
 * Builds JSON:API paging links on a base URI that carries no paging parameters of its own.
 */
public class Pager {

    private final UriBuilder base;

    public Pager(UriBuilder base) {
        this.base = base;
    }

    public LinkObject buildLink(int offset, int limit) {
        return new LinkObject(base.clone()
                .queryParam("page[offset]", offset)
                .queryParam("page[limit]", limit)
                .build());
    }

    /**
     * self and first always; prev when not at the start; next and last when the limit is positive
     * and more entries follow.
     */
    public Links createPagingLinks(int offset, int limit, long totalCount) {
        Links links = new Links();
        links.addLink("self", buildLink(offset, limit));
        links.addLink("first", buildLink(0, limit));
        if (offset > 0) {
            links.addLink("prev", buildLink(Math.max(0, offset - limit), limit));
        }
        if (limit > 0 && offset + limit < totalCount) {
            links.addLink("next", buildLink(offset + limit, limit));
            long last = (totalCount - 1) / limit * limit;
            links.addLink("last", buildLink((int) last, limit));
        }
        return links;
    }
}
