/*
 * Builds a query's filter as a tree of restrictions and records an optional result window. Each
 * combinator reassigns queryRestriction to whatever the current node's and or or returns. A
 * conjunctive node appends to itself in place, while any other node is wrapped in a new
 * factory-made node, or replaced by its single child when it has exactly one. The where-any and
 * where-all variants replace the whole tree. limit and range only set two indices, which
 * subclasses read through the protected getters.
 */
package com.taldezo.iam.base.domain.model.store.common.query;

import com.taldezo.iam.base.api.domain.model.store.query.CompositeRestriction;
import com.taldezo.iam.base.api.domain.model.store.query.Conjunction;
import com.taldezo.iam.base.api.domain.model.store.query.Disjunction;
import com.taldezo.iam.base.api.domain.model.store.query.Query;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.Result;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A query for retrieving domain objects of a given type.
 */
public abstract class CommonQuery<T> implements Query<T>, CompositeRestriction<T> {

  private final RestrictionFactory restrictionFactory;
  private CommonCompositeRestriction queryRestriction;
  private int fromIndex;
  private int toIndex;

  protected CommonQuery(RestrictionFactory restrictionFactory) {
    this.restrictionFactory = restrictionFactory;
    // Starts from an empty conjunction, so the first where or and appends to it in place.
    queryRestriction = restrictionFactory.createConjunction(new ArrayList<>());
  }

  protected CommonCompositeRestriction getQueryRestriction() {
    return queryRestriction;
  }

  public CompositeRestriction<T> where(Restriction restriction) {
    // If an earlier whereAnyOf left a disjunction here, the result is a new conjunction holding
    // that disjunction and the restriction.
    queryRestriction = queryRestriction.and(restriction);
    return this;
  }

  public Conjunction<T> and(Restriction restriction) {
    queryRestriction = queryRestriction.and(restriction);
    return this;
  }

  public Conjunction<T> andAnyOf(Restriction... restrictions) {
    return andAnyOf(Arrays.asList(restrictions));
  }

  public Conjunction<T> andAnyOf(List<Restriction> restrictions) {
    final CommonDisjunctiveRestriction disjunction = restrictionFactory.createDisjunction(restrictions);
    queryRestriction = queryRestriction.and(disjunction);
    return this;
  }

  public Disjunction<T> or(Restriction restriction) {
    // On a conjunction with one child x this yields a new disjunction of x and the restriction. On
    // the fresh empty conjunction, the empty node itself becomes the first alternative.
    queryRestriction = queryRestriction.or(restriction);
    return this;
  }

  public Disjunction<T> orAllOf(Restriction... restrictions) {
    return orAllOf(Arrays.asList(restrictions));
  }

  public Disjunction<T> orAllOf(List<Restriction> restrictions) {
    final CommonConjunctiveRestriction conjunction = restrictionFactory.createConjunction(restrictions);
    queryRestriction = queryRestriction.or(conjunction);
    return this;
  }

  public Disjunction<T> whereAnyOf(Restriction... restrictions) {
    return whereAnyOf(Arrays.asList(restrictions));
  }

  public Disjunction<T> whereAnyOf(List<Restriction> restrictions) {
    // Discards everything added so far.
    queryRestriction = restrictionFactory.createDisjunction(restrictions);
    return this;
  }

  public Conjunction<T> whereAllOf(Restriction... restrictions) {
    return whereAllOf(Arrays.asList(restrictions));
  }

  public Conjunction<T> whereAllOf(List<Restriction> restrictions) {
    queryRestriction = restrictionFactory.createConjunction(restrictions);
    return this;
  }

  public Result<T> limit(int to) {
    Preconditions.checkArgument(to > 0, "upper bound must be positive");
    // Leaves fromIndex as it was, so limit(10) on a new query gives the window 0 to 10.
    toIndex = to;
    return this;
  }

  public Result<T> range(int from, int to) {
    Preconditions.checkArgument(from >= 0, "lower bound must be positive");
    Preconditions.checkArgument(to >= from, "upper bound must not be less than lower bound");
    fromIndex = from;
    toIndex = to;
    return this;
  }

  protected boolean isRangeSpecified() {
    // Both indices start at 0, so no window counts as set until limit or range raises toIndex;
    // range(4, 4) also leaves it unset.
    return fromIndex < toIndex;
  }

  protected int getFromIndex() {
    return fromIndex;
  }

  protected int getToIndex() {
    return toIndex;
  }

}
