// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * JSON:API offset paging, read from the query parameters page[offset] and page[limit]. A missing
 * limit reads as 0.
 */
public class PageParameter {

    @QueryParam("page[offset]")
    @DefaultValue("0")
    private int offset;

    @QueryParam("page[limit]")
    private Integer limit;

    public static PageParameter withOffsetAndLimit(int offset, int limit) {
        PageParameter page = new PageParameter();
        page.offset = offset;
        page.limit = limit;
        return page;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit == null ? 0 : limit;
    }

    /**
     * The requested limit, the default when none was requested or it is negative, and at most the
     * maximum.
     */
    protected int getSanitizedLimit(int defaultLimit, int maxLimit) {
        if (limit == null || limit < 0) {
            return Math.min(defaultLimit, maxLimit);
        }
        return Math.min(limit, maxLimit);
    }
}
