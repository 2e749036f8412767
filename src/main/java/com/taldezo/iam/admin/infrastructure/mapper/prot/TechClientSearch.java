/*
 * Filters, sorts and pages an in-memory collection of tech clients according to JSON:API filter,
 * page and sort parameters. search runs one stream through the filter predicate, a counter of
 * matches, the comparator, a skip by the page offset and a limit by the caller's page limit. The
 * result pairs that page with the count of all matches.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import ch.ergon.restal.jsonapi.parameter.FilterParameter;
import ch.ergon.restal.jsonapi.parameter.PageParameter;
import ch.ergon.restal.jsonapi.parameter.SortParameter;

import com.taldezo.iam.techclient.admin.domain.model.PlainTechClient;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.Strings;

@RequiredArgsConstructor
public class TechClientSearch {

	private final FilterParameter filterParameter;
	private final PageParameter pageParameter;
	private final SortParameter sortParameter;

	/**
	 * Returns a collection of tech clients that match this {@link TechClientSearch} criteria, where the collection is a sub-set of the matching tech clients according to {@link PageParameter}, and
	 * the total number of tech clients that match this {@link TechClientSearch} criteria.
	 */
	public TechClientSearchResult search(Collection<PlainTechClient> clients, int pageLimit) {
		// The counter is updated inside a stream lambda, so it needs a mutable holder rather than
		// a local int.
		final AtomicLong totalMatchingClients = new AtomicLong();

		Collection<PlainTechClient> pagedClients = clients.stream()
				.filter(techClientFilter(filterParameter))
				.peek(t -> totalMatchingClients.incrementAndGet())
				.sorted(techClientComparator(sortParameter))
				.skip(pageParameter.getOffset())
				.limit(pageLimit)
				.collect(Collectors.toList());

		return new TechClientSearchResult(pagedClients, totalMatchingClients.intValue());
	}

	private static Predicate<PlainTechClient> techClientFilter(FilterParameter filterParameter) {
		return client -> {
			// The filter string is parsed again for each client. With no conditions every client
			// passes; otherwise a client passes when any condition from any disjunction matches.
			List<FilterParameter.Disjunction> filters = filterParameter.parse();

			if (filters.isEmpty()) {
				return true;
			}

			return filters.stream()
					.map(FilterParameter.Disjunction::getConditions)
					.flatMap(Collection::stream)
					.anyMatch(matchTechClientAttributes(client));
		};
	}

	private static Predicate<FilterParameter.Condition> matchTechClientAttributes(PlainTechClient client) {
		// Property names match case-insensitively. EQUALS compares the whole value ignoring case,
		// any other operator tests for a case-insensitive substring, and an unknown property never
		// matches.
		return condition -> {
			String property = condition.getProperty();

			if ("displayName".equalsIgnoreCase(property)) {
				if (condition.getOperator() == FilterParameter.Operator.EQUALS) {
					return client.getDisplayName().equalsIgnoreCase(condition.getValue());
				}

				return Strings.CI.contains(client.getDisplayName(), condition.getValue());
			}

			if ("id".equalsIgnoreCase(property)) {
				if (condition.getOperator() == FilterParameter.Operator.EQUALS) {
					return client.getId().asString().equalsIgnoreCase(condition.getValue());
				}

				return Strings.CI.contains(client.getId().asString(), condition.getValue());
			}

			if ("label".equalsIgnoreCase(property)) {
				if (condition.getOperator() == FilterParameter.Operator.EQUALS) {
					return client.getLabel().map(l -> l.equalsIgnoreCase(condition.getValue())).orElse(false);
				}

				// A client with no label never matches a label condition.
				return client.getLabel().map(l -> Strings.CI.contains(l, condition.getValue())).orElse(false);
			}

			return false;
		};
	}

	private static Comparator<PlainTechClient> techClientComparator(SortParameter sortParameter) {
		// Only the first sort criterion is used. An empty sort gives ascending, case-insensitive
		// display-name order. An unknown name also falls back to display name but still takes the
		// criterion's direction.
		Comparator<PlainTechClient> comparator = Comparator.comparing(PlainTechClient::getDisplayName, String.CASE_INSENSITIVE_ORDER);
		List<SortParameter.Criterion> criteria = sortParameter.parse();

		if (criteria.isEmpty()) {
			return comparator;
		}

		SortParameter.Criterion criterion = criteria.get(0);
		if ("displayName".equals(criterion.getName())) {
			comparator = Comparator.comparing(PlainTechClient::getDisplayName, String.CASE_INSENSITIVE_ORDER);
		} else if ("id".equals(criterion.getName())) {
			comparator = Comparator.comparing(c -> c.getId().asString(), String.CASE_INSENSITIVE_ORDER);
		} else if ("creationDate".equals(criterion.getName())) {
			comparator = Comparator.comparing(PlainTechClient::getCreationDate);
		} else if ("label".equals(criterion.getName())) {
			// An absent label sorts as an empty string, so unlabeled clients come first in
			// ascending order.
			comparator = Comparator.comparing(c -> c.getLabel().orElse(""), String.CASE_INSENSITIVE_ORDER);
		} else if ("locked".equals(criterion.getName())) {
			// Boolean order puts unlocked clients before locked ones when ascending.
			comparator = Comparator.comparing(c -> c.getLockInfo().isPresent());
		}

		return criterion.isAscending() ? comparator : comparator.reversed();
	}

	@Value
	public static class TechClientSearchResult {
		Collection<PlainTechClient> matchingClients;
		int totalCount;
	}
}
