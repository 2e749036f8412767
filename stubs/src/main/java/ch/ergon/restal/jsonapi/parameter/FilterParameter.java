// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filtering, read from the repeatable query parameter "filter". The filters are ANDed; each is a
 * comma-separated list of ORed conditions "property==value", "property!=value" or
 * "property=@value" (contains).
 */
public class FilterParameter {

    @QueryParam("filter")
    private List<String> filters = new ArrayList<>();

    public static FilterParameter fromValues(String... filters) {
        FilterParameter parameter = new FilterParameter();
        parameter.filters = new ArrayList<>(Arrays.asList(filters));
        return parameter;
    }

    public List<String> getFilters() {
        return filters;
    }

    /**
     * One disjunction per filter. A condition without an operator is refused with 400.
     */
    public List<Disjunction> parse() {
        List<Disjunction> disjunctions = new ArrayList<>();
        for (String filter : getFilters()) {
            List<Condition> conditions = new ArrayList<>();
            for (String part : filter.split(",")) {
                conditions.add(parseCondition(part.trim()));
            }
            disjunctions.add(new Disjunction(conditions));
        }
        return disjunctions;
    }

    private static Condition parseCondition(String condition) {
        int best = -1;
        Operator found = null;
        for (Operator operator : Operator.values()) {
            int at = condition.indexOf(operator.symbol);
            if (at > 0 && (best < 0 || at < best)) {
                best = at;
                found = operator;
            }
        }
        if (found == null) {
            throw new BadRequestException("Invalid filter condition: " + condition);
        }
        return new Condition(condition.substring(0, best), found, condition.substring(best + found.symbol.length()));
    }

    public enum Operator {
        EQUALS("=="),
        NOT_EQUALS("!="),
        CONTAINS("=@");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }
    }

    public static class Condition {
        private final String property;
        private final Operator operator;
        private final String value;

        public Condition(String property, Operator operator, String value) {
            this.property = property;
            this.operator = operator;
            this.value = value;
        }

        public String getProperty() {
            return property;
        }

        public Operator getOperator() {
            return operator;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Disjunction {
        private final List<Condition> conditions;

        public Disjunction(List<Condition> conditions) {
            this.conditions = conditions;
        }

        public List<Condition> getConditions() {
            return conditions;
        }
    }
}
