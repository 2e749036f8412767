// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.parameter;

import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON:API sorting, read from the query parameter "sort": comma-separated field names, each
 * descending when prefixed with '-'.
 */
public class SortParameter {

    @QueryParam("sort")
    private String criteria;

    public static SortParameter withCriteria(String criteria) {
        SortParameter sort = new SortParameter();
        sort.criteria = criteria;
        return sort;
    }

    public String getCriteria() {
        return criteria;
    }

    public List<Criterion> parse() {
        List<Criterion> parsed = new ArrayList<>();
        String all = getCriteria();
        if (all == null) {
            return parsed;
        }
        for (String part : all.split(",")) {
            String name = part.trim();
            if (name.isEmpty()) {
                continue;
            }
            boolean ascending = name.charAt(0) != '-';
            if (name.charAt(0) == '-' || name.charAt(0) == '+') {
                name = name.substring(1);
            }
            parsed.add(new Criterion(name, ascending));
        }
        return parsed;
    }

    public static class Criterion {
        private final String name;
        private final boolean ascending;

        public Criterion(String name, boolean ascending) {
            this.name = name;
            this.ascending = ascending;
        }

        public String getName() {
            return name;
        }

        public boolean isAscending() {
            return ascending;
        }
    }
}
