/*
 * Runs user queries against the directory through a DirectoryConnector. The CommonQuery base
 * builds restrictions as LDAP restrictions via LdapRestrictionFactory, and these are turned into
 * one filter when the query executes. The current projection then maps each search entry to a
 * result. Call select before stream or list to get anything other than full users. aggregate
 * supports only LdapUserCount, and orderBy always throws.
 */
package com.taldezo.iam.core.infrastructure.store.user.ldap.query;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException;
import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Limitable;
import com.taldezo.iam.base.api.domain.model.store.query.Order;
import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.domain.model.store.common.query.CommonQuery;
import com.taldezo.iam.core.infrastructure.store.user.ldap.proxy.DirectoryConnector;
import com.taldezo.iam.core.infrastructure.store.user.ldap.schema.LdapUserCount;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * LDAP/AD-specific query implementation that accumulates the parameters to the search operation.
 * <p>
 * Sorting is not supported.
 */
public class LdapQuery<T> extends CommonQuery<T> {

	private final DirectoryConnector connector;
	/**
	 * Replaced by select and read once per entry during stream; it starts as the full-user
	 * projection.
	 */
	private LdapProjection<?> select;

	public LdapQuery(DirectoryConnector connector) {
		super(new LdapRestrictionFactory());
		this.connector = connector;
		select = new LdapPersistentUserProjection(connector);
	}

	public <F> Order<T> orderBy(Field<T,F> field) {
		throw new UnsupportedQueryException("sorting is not supported by AD/LDAP");
	}


	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	@Override
	public <U> Limitable<U> select(Projection<T,U> projection) {
		// Only LdapProjection instances are accepted; any other projection fails here with
		// ClassCastException. The same query object is returned, retyped to the projected result
		// type.
		this.select = (LdapProjection<?>) projection;
		return (Limitable<U>) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U> U aggregate(Projection<T,U> projection) {
		if (projection instanceof LdapUserCount) {	// only a few standard aggregates are supported
			return (U) countMatchingUsers();
		} else {
			throw new UnsupportedQueryException("unsupported aggregation");
		}
	}

	private Integer countMatchingUsers() {
		try {
			// The filter comes from the same restriction conversion that stream uses, so counts
			// and listings match on the same entries.
			return connector.countMatchingUsers(getQueryRestrictionAsFilter());
		} catch (LDAPException e) {
			throw new StoreFailureException(this, e);
		}
	}

	@Override
	public List<T> list() {
		// The stream is closed after collecting, so any close handler registered by the connector
		// runs even if collecting throws.
		try (Stream<T> results = stream()) {
			return results.collect(Collectors.toList());
		}
	}

	@Override
	public Stream<T> stream() {
		// NOTE: this is a lazy implementation which scans a cursor as the ResultStream is requested.
		// That is LDAP SearchResult streams can be large and we don't want to have them in full in memory.
		int limit = (isRangeSpecified()  ?  getToIndex() - getFromIndex() : Integer.MAX_VALUE);
		// Range slicing happens after projection and after empty projections are dropped. With
		// fromIndex 10 and toIndex 15, it skips 10 results and keeps 5. Without a range, only the
		// skip by getFromIndex applies.
		return connector.getLdapEntriesBySearch(List.of(), getQueryRestrictionAsFilter())
				.map(this::getResultFromEntry)
				.flatMap(Optional::stream)
				.skip(getFromIndex())
				.limit(limit);
	}

	private Optional<T> getResultFromEntry(SearchResultEntry entry) {
		return (Optional<T>) select.getResultFromEntry(entry);
	}


	private Filter getQueryRestrictionAsFilter() {
		// The cast holds because the constructor gives the base an LdapRestrictionFactory; the
		// result is null when the restriction is empty.
		return ((LdapRestriction)getQueryRestriction()).asFilter();
	}

}
