/*
 * Base for every select-list item: appendTo writes its SQL into the query text, and
 * getResultFromCurrentRow turns the current result row into a value.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.sql.ResultSet;
import java.util.Optional;

public abstract class DbProjection<T> implements Projection<PersistentUser, T> {

  public abstract StringBuilder appendTo(StringBuilder sb);

  public abstract Optional<T> getResultFromCurrentRow(ResultSet resultSet);

}
