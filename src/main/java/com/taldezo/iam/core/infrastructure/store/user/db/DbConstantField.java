package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.google.common.base.Objects;

import java.sql.ResultSet;
import java.util.Optional;

/**
 * Field with a fixed value; comparisons are decided here and emitted as always-true or
 * always-false SQL.
 */
class DbConstantField<T> extends DbProjection<T> implements Field<PersistentUser, T> {

  /**
   * Restrictions that match every row or no row and bind no values.
   */
  protected static final DbRestriction TRUE = new DbQueryRestriction("1=1");
  protected static final DbRestriction FALSE = new DbQueryRestriction("1=0");

  private final T constantValue;
  private final String representation;

  /**
   * Constructs a new {@code DbConstantField} with the given value.
   * The field value works as a constant, nothing is read from
   * the result set.
   *
   * @param value can be any object, it is converted to a string
   *        as representation.
   */
  public DbConstantField(T value) {
    // A null value gives the representation "null".
    this(value, String.valueOf(value));
  }

  /**
   * Constructs a new {@code DbConstantField} with the given value.
   * The field value works as a constant, nothing is read from
   * the result set.
   *
   * @param value the value of the constant
   * @param representation the given String is used as representation (e.g. inside a query string).
   */
  public DbConstantField(T value, String representation) {
    this.constantValue = value;
    this.representation = representation;
  }

  @Override
  public Restriction equal(T value) {
    // Null-safe: two nulls count as equal, giving TRUE.
    return Objects.equal(constantValue, value) ? TRUE : FALSE;
  }

  @Override
  public Restriction notEqual(T value) {
    return Objects.equal(constantValue, value) ? FALSE : TRUE;
  }

  @Override
  public Projection<PersistentUser, T> selector() {
    return this;
  }

  @Override
  public StringBuilder appendTo(StringBuilder sb) {
    // The representation is inserted verbatim into the query text.
    return sb.append(representation);
  }

  @Override
  public Optional<T> getResultFromCurrentRow(ResultSet resultSet){
    // The row is never read; a null constant throws here because Optional.of rejects null.
    return Optional.of(constantValue);
  }

  protected T getConstantValue() {
    return constantValue;
  }

}
