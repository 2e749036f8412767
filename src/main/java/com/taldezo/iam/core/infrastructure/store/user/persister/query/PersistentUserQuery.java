/*
 * Builds a user query by handing each restriction to a shared UserIteratorProxy, which collects
 * the criteria and later runs them against the user iterator. Restrictions are adapted to
 * PersistentUserRestriction and write their own criteria into the proxy; the AND methods set the
 * proxy's AND marker before adding. Results come only from select with the name selector, which
 * returns a PersistentUserNameQuery on the same proxy, or from aggregate with the count
 * projection. Asking for PersistentUser rows directly throws, and the proxy's own checks, such as
 * one AND and one user ID term at most, can throw while terms are added.
 */
package com.taldezo.iam.core.infrastructure.store.user.persister.query;

import com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException;
import com.taldezo.iam.base.api.domain.model.store.query.CompositeRestriction;
import com.taldezo.iam.base.api.domain.model.store.query.Conjunction;
import com.taldezo.iam.base.api.domain.model.store.query.Disjunction;
import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Limitable;
import com.taldezo.iam.base.api.domain.model.store.query.Order;
import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Query;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.Result;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.infrastructure.store.user.persister.schema.AbstractPersistentUserField;
import com.taldezo.iam.core.infrastructure.store.user.persister.schema.PersistentUserCount;
import com.taldezo.iam.core.infrastructure.store.user.persister.schema.PersistentUserNameSelector;
import com.taldezo.iam.core.infrastructure.store.user.persister.schema.PersistentUserOrder;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Implements query by {@link PersistentUser} aggregate root and record access
 * methods.
 * <p>Does not re-construct PersistentUser objects; the user identities have to be selected first.
 */
public class PersistentUserQuery implements Query<PersistentUser>, CompositeRestriction<PersistentUser> {

	/**
	 * Shared with every order and name query made from this query, so all criteria added before
	 * execution affect their results.
	 */
	private final UserIteratorProxy iteratorProxy;

	public PersistentUserQuery(final UserIteratorProxy iteratorProxy) {
		this.iteratorProxy = iteratorProxy;
	}

	@Override
	public CompositeRestriction<PersistentUser> where(final Restriction restriction) {
		addRestriction(restriction);
		return this;
	}

	@Override
	public Disjunction<PersistentUser> whereAnyOf(final Restriction... restrictions) {
		// Terms go to the proxy one by one, so a second user ID term throws as soon as it is
		// added.
		for (final Restriction restriction : restrictions) {
			addRestriction(restriction);
		}
		return this;
	}

	@Override
	public Disjunction<PersistentUser> whereAnyOf(final List<Restriction> restrictions) {
		for (final Restriction restriction : restrictions) {
			addRestriction(restriction);
		}
		return this;
	}

	@Override
	public Conjunction<PersistentUser> whereAllOf(final Restriction... restrictions) {
		return whereAllOf(Lists.newArrayList(restrictions));
	}

	@Override
	public Conjunction<PersistentUser> whereAllOf(final List<Restriction> restrictions) {
		// An empty list leaves the query unchanged. One element is a plain restriction. More are
		// rejected.
		if (restrictions.isEmpty()) {
			return this;
		}
		if (restrictions.size() == 1) {
			// The marker is set before adding, as in and(), so on a fresh query it is ignored and
			// this term becomes the left side of a later AND.
			iteratorProxy.setAnd();
			addRestriction(restrictions.getFirst());
			return this;
		}
		// The proxy can represent only one AND, so a conjunction of two or more terms cannot be
		// expressed.
		throw new UnsupportedQueryException();
	}

	@Override
	public Disjunction<PersistentUser> or(final Restriction restriction) {
		addRestriction(restriction);
		return this;
	}

	private void addRestriction(final Restriction restriction) {
		// The restriction must be adaptable to PersistentUserRestriction, since it applies its own
		// criteria to the proxy.
		Adapter.adapt(restriction).to(PersistentUserRestriction.class).applyTo(iteratorProxy);
	}

	@Override
	public Disjunction<PersistentUser> orAllOf(final Restriction... restrictions) {
		// An OR of conjunctions would need several ANDs, which the proxy cannot hold.
		throw new UnsupportedQueryException();
	}

	@Override
	public Disjunction<PersistentUser> orAllOf(final List<Restriction> restrictions) {
		throw new UnsupportedQueryException();
	}

	@Override
	public Conjunction<PersistentUser> and(final Restriction restriction) {
		// The marker is set before the term is added, so it takes effect only if terms came
		// earlier. For where(uid).and(ctx), context data is searched and then filtered by the user
		// ID; a second and() throws.
		iteratorProxy.setAnd();
		addRestriction(restriction);
		return this;
	}

	@Override
	public Conjunction<PersistentUser> andAnyOf(final Restriction... restrictions) {
		return andAnyOf(Lists.newArrayList(restrictions));
	}

	@Override
	public Conjunction<PersistentUser> andAnyOf(final List<Restriction> restrictions) {
		// One marker covers all the terms added after it, so these terms together form the right
		// side of the single AND.
		iteratorProxy.setAnd();
		for (final Restriction restriction : restrictions) {
			addRestriction(restriction);
		}
		return this;
	}

	@Override
	public <F> Order<PersistentUser> orderBy(final Field<PersistentUser, F> field) {
		final AbstractPersistentUserField<?> abstractPersistentUserField =
			Adapter.adapt(field).to(AbstractPersistentUserField.class);
		// The order object gets both the proxy and this query, so it works on the same criteria.
		return new PersistentUserOrder<>(iteratorProxy, abstractPersistentUserField, this);
	}

	@Override
	public <U> Limitable<U> select(final Projection<PersistentUser, U> projection) {
		// Only the name selector is accepted; any other projection raises
		// IllegalArgumentException. The cast holds because the name query yields user ID strings.
		Preconditions.checkArgument(projection instanceof PersistentUserNameSelector);
		return (Limitable<U>) new PersistentUserNameQuery(iteratorProxy);
	}

	@Override
	public <U> U aggregate(final Projection<PersistentUser, U> projection) {
		Preconditions.checkArgument(projection instanceof PersistentUserCount);

		// The full search runs and only the size is returned; for three matching IDs the result is
		// Integer 3.
		final List<String> userIds = iteratorProxy.execute();
		return (U) Integer.valueOf(userIds.size());
	}

	@Override
	public Result<PersistentUser> limit(final int to) {
		// The proxy returns only user IDs, so PersistentUser results cannot be produced.
		throw new UnsupportedQueryException(
			"Implementation restriction; cannot execute query with PersistentUser results, select user identity first");
	}

	@Override
	public Result<PersistentUser> range(final int from, final int to) {
		throw new UnsupportedQueryException(
			"Implementation restriction; cannot execute query with PersistentUser results, select user identity first");
	}

	@Override
	public List<PersistentUser> list() {
		throw new UnsupportedQueryException(
			"Implementation restriction; cannot execute query with PersistentUser results, select user identity first");
	}
}
