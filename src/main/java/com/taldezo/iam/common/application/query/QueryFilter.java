/*
 * Turns a parsed filter parameter into restrictions on a PersistentUser query. Callers register
 * restriction providers by property, add static restrictions and set the case flags, then call
 * filter. The nested FilterConverter looks up a provider for each condition, and Filter carries
 * the resulting restrictions back. Static restrictions come first, each disjunction becomes one
 * any-of group, and single-condition disjunctions may also add plain and-restrictions. All
 * registered state stays in the instance and is reused by every later filter call.
 */
package com.taldezo.iam.common.application.query;

import ch.ergon.restal.jsonapi.parameter.FilterParameter;

import com.taldezo.iam.base.api.domain.model.store.query.Conjunction;
import com.taldezo.iam.base.api.domain.model.store.query.Orderable;
import com.taldezo.iam.base.api.domain.model.store.query.Query;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.query.restriction.IdentityRestrictionProvider;
import com.taldezo.iam.common.application.query.restriction.QueryFilterRestrictionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;

public class QueryFilter {

    private final UserSchema schema;
    @Setter
    private boolean caseInsensitiveUsername;
    @Setter
    private boolean caseInsensitiveContextData;
    @Setter
    private FilterParameter filterParameter = FilterParameter.fromValues();
    private final FilterConverter filterConverter;

    /**
     * Grows with each addStaticConjunctions call and is never cleared, so every filter call
     * includes all static restrictions added so far.
     */
    private final List<Restriction> staticConjunctions = new ArrayList<>();

    public QueryFilter(UserSchema schema) {
        this.schema = schema;
        this.filterConverter = new FilterConverter();

        // Always register the identity filter
        addDisjunctionProvider(new IdentityRestrictionProvider());
    }

    /**
     * Static restrictions apply even when parsing yields no disjunctions, and then no provider is
     * consulted. Example: a disjunction of a username condition and a condition on a property with
     * no provider adds one any-of group holding only the identity restriction.
     */
    public Orderable<PersistentUser> filter(Query<PersistentUser> query) {
        var disjunctions = filterParameter.parse();
        Conjunction<PersistentUser> conjunction = query.whereAllOf(staticConjunctions);
        if (disjunctions.isEmpty()) {
            return conjunction;
        }

        var disjunctionFilters = filterConverter.disjunctionFiltersFor(disjunctions, schema, caseInsensitiveUsername, caseInsensitiveContextData);
        disjunctionFilters.forEach(filter -> conjunction.andAnyOf(filter.getRestrictions()));

        // A single-condition disjunction whose property also has conjunction providers is applied
        // twice: once in the any-of group above and once for each conjunction provider.
        var conjunctionFilters = filterConverter.conjunctionFiltersFor(disjunctions, schema, caseInsensitiveUsername, caseInsensitiveContextData);
        conjunctionFilters.stream()
                .flatMap(filter -> filter.getRestrictions().stream())
                .forEach(conjunction::and);

        return conjunction;
    }

    /**
     * Replaces any provider already registered for the same property, including the constructor's
     * identity provider. Because the method is final, the constructor's call always runs this
     * code.
     */
    public final void addDisjunctionProvider(QueryFilterRestrictionProvider provider) {
        filterConverter.addDisjunctionProvider(provider);
    }

    /**
     * Several conjunction providers may share a property, and each is consulted in the order it
     * was added.
     */
    public void addConjunctionProvider(QueryFilterRestrictionProvider provider) {
        filterConverter.addConjunctionProvider(provider);
    }

    public void addStaticConjunctions(List<Restriction> conjunctions) {
        staticConjunctions.addAll(conjunctions);
    }

    private static class FilterConverter {

        private final Map<String, QueryFilterRestrictionProvider> disjunctionProviders = new HashMap<>();

        private final Map<String, List<QueryFilterRestrictionProvider>> conjunctionProviders = new HashMap<>();

        public void addDisjunctionProvider(final QueryFilterRestrictionProvider provider) {
            disjunctionProviders.put(provider.getProperty(), provider);
        }

        public void addConjunctionProvider(final QueryFilterRestrictionProvider provider) {
            conjunctionProviders.computeIfAbsent(provider.getProperty(), (restrictionProvider) -> new ArrayList<>())
                    .add(provider);
        }

        /**
         * Considers only disjunctions with exactly one condition. Each provider that returns a
         * restriction contributes its own one-element Filter, and empty results are skipped.
         */
        public List<Filter> conjunctionFiltersFor(
                final List<FilterParameter.Disjunction> disjunctions,
                final UserSchema schema,
                final boolean caseInsensitiveUsername,
                final boolean caseInsensitiveContextData) {
            var conditions = disjunctions
                    .stream()
                    .filter(dj -> dj.getConditions().size() == 1)
                    .map(dj -> dj.getConditions().getFirst())
                    .filter(c -> this.conjunctionProviders.containsKey(c.getProperty()))
                    .toList();

            List<Filter> filters = new ArrayList<>(conditions.size());
            for (FilterParameter.Condition condition : conditions) {
                var providers = this.conjunctionProviders.get(condition.getProperty());
                for (QueryFilterRestrictionProvider provider : providers) {
                    Optional<Restriction> restriction =
                            provider.getRestriction(
                                    FilterData.builder()
                                            .condition(condition)
                                            .schema(schema)
                                            .caseSensitive(caseSensitive(provider, caseInsensitiveUsername, caseInsensitiveContextData))
                                            .build());
                    if (restriction.isPresent()) {
                        filters.add(Filter.builder().restriction(restriction.get()).build());
                    }
                }
            }

            return filters;
        }

        public List<Filter> disjunctionFiltersFor(
                final List<FilterParameter.Disjunction> disjunctions,
                final UserSchema schema,
                final boolean caseInsensitiveUsername,
                final boolean caseInsensitiveContextData) {
            return disjunctions.stream()
                    .map(disjunction -> parseDisjunction(disjunction, schema,  caseInsensitiveUsername, caseInsensitiveContextData))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        }

        /**
         * A condition without a provider gets the context-data case setting, since null is not an
         * IdentityRestrictionProvider, but createRestriction then drops it. Returns empty when no
         * condition produced a restriction, so no empty any-of group is added.
         */
        private Optional<Filter> parseDisjunction(
                final FilterParameter.Disjunction disjunction,
                final UserSchema schema,
                final boolean caseInsensitiveUsername,
                final boolean caseInsensitiveContextData) {
            List<Restriction> restrictions =
                    disjunction.getConditions().stream()
                            .map(condition -> {
                                QueryFilterRestrictionProvider provider = disjunctionProviders.get(condition.getProperty());

                                return createRestriction(FilterData.builder()
                                            .condition(condition)
                                            .schema(schema)
                                            .caseSensitive(caseSensitive(provider, caseInsensitiveUsername, caseInsensitiveContextData))
                                            .build());
                            })
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .collect(Collectors.toList());

            if (restrictions.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new Filter(restrictions));
        }

        private Optional<Restriction> createRestriction(final FilterData data) {
            QueryFilterRestrictionProvider provider = disjunctionProviders.get(data.getCondition().getProperty());

            if (provider == null) {
                return Optional.empty();
            }
            return provider.getRestriction(data);
        }

        /**
         * Negates the case-insensitive flags: caseInsensitiveUsername true gives false for the
         * identity provider and its subclasses. Every other provider follows the context-data
         * flag.
         */
        private boolean caseSensitive(final QueryFilterRestrictionProvider provider,
                                      final boolean caseInsensitiveUsername,
                                      final boolean caseInsensitiveContextData) {
            if (provider instanceof IdentityRestrictionProvider) {
                return !caseInsensitiveUsername;
            } else {
                return !caseInsensitiveContextData;
            }
        }
    }

    @Builder
    @AllArgsConstructor
    private static class Filter {

        @Getter
        @Singular
        private List<Restriction> restrictions;
    }
}
