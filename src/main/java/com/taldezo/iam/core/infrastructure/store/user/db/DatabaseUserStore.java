/*
 * Serves user-store queries from a relational table described by a DatabaseUserPersister. Schema
 * objects turn attributes into field objects bound to configured column names, and their
 * restrictions, orderings and projections feed a DbQuery. DbQuery builds one SQL string (SELECT,
 * WHERE, ORDER BY, range), binds the collected arguments to a PreparedStatement and returns a lazy
 * Stream whose rows are mapped by the current projection. The connection stays open until that
 * Stream is closed, so callers must close it, as list and aggregate do with try-with-resources.
 */
package com.taldezo.iam.core.infrastructure.store.user.db;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.store.capability.Capability;
import com.taldezo.iam.base.api.domain.model.store.capability.StoreCapabilities;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.store.query.DateField;
import com.taldezo.iam.base.api.domain.model.store.query.Field;
import com.taldezo.iam.base.api.domain.model.store.query.Limitable;
import com.taldezo.iam.base.api.domain.model.store.query.Order;
import com.taldezo.iam.base.api.domain.model.store.query.Projection;
import com.taldezo.iam.base.api.domain.model.store.query.Query;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.base.domain.model.store.common.query.CommonQuery;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;
import com.taldezo.iam.common.api.domain.model.store.user.schema.CustomFieldsSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserLockSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserStatisticsSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.infrastructure.store.user.persister.PersisterBasedUserRepository;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.db.AdditionalContextData;
import com.taldezo.iam.core.misc.impl.persistency.db.DatabaseUserPersister;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.HeuristicJavaTypes;
import com.taldezo.iam.database.infrastructure.DatabaseEscaping;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

public class DatabaseUserStore extends PersisterBasedUserRepository
{

	private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserStore.class);

	/**
	 * Capabilities advertised to callers; the set is immutable and shared by every instance.
	 */
	private static final Set<? extends Capability> CAPABILITIES = Set.of(
			StoreCapabilities.ORDERING,
			StoreCapabilities.RESTORE,
			StoreCapabilities.CHANGE_IDENTITY,

			UserStoreCapabilities.USERNAME_IGNORE_CASE_SEARCH,
			StoreCapabilities.GENERIC_IGNORE_CASE_SEARCH,

			UserStoreCapabilities.COMPLEX_QUERIES,

			UserStoreCapabilities.MATCH_LOCKING_FIELDS,
			UserStoreCapabilities.MATCH_STATISTICS_FIELDS);

	private final DatabaseUserPersister persister;

	private final DatabaseEscaping escaping;

	public DatabaseUserStore(final DatabaseUserPersister persister)
	{
		super(persister);
		this.persister = persister;
		// Escaping depends on the database type, so it is derived once from the persister and
		// shared by every string field this store creates.
		this.escaping = new DatabaseEscaping(persister.getDbType());
	}

	@Override
	public Set<? extends Capability> capabilities()
	{
		return CAPABILITIES;
	}

	@Override
	public UserSchema schema()
	{
		// A new schema is built on each call; its fields read column names from the persister when
		// each field method is called.
		return new DbUserSchema();
	}

	@Override
	public Query<PersistentUser> find()
	{
		return new DbQuery<>(persister);
	}

	@Override
	public int countLicenseRelevantUsers()
	{
		// Counting goes through the normal query path, so the deleted-column and extra WHERE
		// filters that DbQuery.stream adds apply to the count too.
		return find().aggregate(schema().count());
	}

	@Override
	public int getEfficientUserCountLimit()
	{
		// This store imposes no size limit on user counts.
		return Integer.MAX_VALUE;
	}

	private class DbUserSchema implements UserSchema
	{
		@Override
		public StringField<PersistentUser> identity()
		{
			return new DbStringField(persister.getColUserName(), stringMatching(), escaping);
		}

		public UserStatisticsSchema statistics()
		{
			return new DbUserStatisticsSchema();
		}

		public UserLockSchema lock()
		{
			return new DbUserLockSchema();
		}

		@Override
		public CustomFieldsSchema customFields()
		{
			return new DbCustomFieldsSchema();
		}

		@Override
		public DbCount count()
		{
			return new DbCount(persister.getColUserName());
		}
	}

	private class DbUserStatisticsSchema implements UserStatisticsSchema
	{

		public DateField<PersistentUser> latestSuccessfulLogin()
		{
			// When no latest-login column is configured, a constant null date field is returned,
			// so statistics queries still build without a column.
			return persister.getColLatestSuccessfulLogin() != null
					? new DbDateField(persister.getColLatestSuccessfulLogin())
					: new DbConstantDateField(null);
		}

		public DateField<PersistentUser> latestLoginAttempt()
		{
			return persister.getColLatestLoginAttempt() != null
					? new DbDateField(persister.getColLatestLoginAttempt())
					: new DbConstantDateField(null);
		}

	}

	private class DbUserLockSchema implements UserLockSchema
	{

		public Field<PersistentUser, Boolean> locked()
		{
			// Without a lock column every user reads as unlocked: the constant field carries
			// Boolean.FALSE and the SQL literal 0.
			return persister.getColUserLocked() != null
					? new DbBooleanField(persister.getColUserLocked())
					: new DbConstantField<>(Boolean.FALSE, "0");
		}

	}

	private class DbCustomFieldsSchema implements CustomFieldsSchema
	{

		@Override
		public StringField<PersistentUser> string(String attribute)
		{
			// Attributes resolve in this order: additional context data names first, then a
			// context data item mapped to a database column, then the attribute itself as a raw
			// column name. For example, an attribute matching a ContextDataItemConfig whose
			// database column is dept_code is queried against dept_code.
			if (isAdditionalContextDataColumn(attribute))
			{
				return new AdditionalContextDataField(attribute, stringMatching(), escaping);
			}
			return new DbStringField(mapContextDataFieldToDbField(attribute).orElse(attribute), stringMatching(), escaping);
		}

		public Field<PersistentUser, Boolean> booleanField(final String attribute)
		{
			// Boolean attributes are never mapped through context data items; the attribute is
			// used directly as the column name.
			if (isAdditionalContextDataColumn(attribute))
			{
				throw new UnsupportedOperationException("Additional context data cannot be of type boolean");
			}
			return new DbColumn<>(attribute);
		}

		/**
		 * @param columnName
		 *            ColumnName
		 * @return true if the columnName is contained in the persisters AdditionalContextData
		 */
		private boolean isAdditionalContextDataColumn(final String columnName)
		{
			// Names are compared exactly and case-sensitively, with a linear scan on each call.
			for (AdditionalContextData acd : persister.getAdditionalContextData())
			{
				if (columnName.equals(acd.getName()))
				{
					return true;
				}
			}
			return false;
		}

		private Optional<String> mapContextDataFieldToDbField(final String contextDataField)
		{
			// If several configs share a context data name, the first wins; the result is empty
			// when none matches.
			return persister.getContextDataColumns()
					.stream()
					.filter(f -> f.getContextDataName().equals(contextDataField))
					.map(ContextDataItemConfig::getDatabaseColumnName)
					.findFirst();
		}

	}

	private DbStringMatching stringMatching()
	{
		// Rebuilt on each call from the persister's four matching settings, which every string
		// field created by this store receives.
		return DbStringMatching.builder()
				.caseSensitiveExactMatching(persister.getCaseSensitiveExactMatching())
				.caseInsensitiveExactMatching(persister.getCaseInsensitiveExactMatching())
				.caseSensitiveMatching(persister.getCaseSensitiveMatching())
				.caseInsensitiveMatching(persister.getCaseInsensitiveMatching())
				.build();
	}

	/**
	 * Accumulates restrictions through CommonQuery, plus order clauses, the projection and the
	 * range; stream turns them into SQL.
	 */
	public static class DbQuery<T> extends CommonQuery<T>
	{
		private final DatabaseUserPersister persister;

		private final List<String> orderClauses = new ArrayList<>();
		private DbProjection<?> select;

		public DbQuery(final DatabaseUserPersister persister)
		{
			super(new DbRestrictionFactory());
			this.persister = persister;
			// The default projection maps each row to a full PersistentUser until select or
			// aggregate replaces it.
			this.select = persistentUserProjection(persister);
		}

		@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
		public <F> Order<T> orderBy(final Field<T, F> field)
		{
			// Only DbColumn fields can be ordered; any other Field type fails here with
			// ClassCastException.
			return new DbOrder<>((DbColumn) field, this);
		}

		@Override
		@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
		public <U> Limitable<U> select(final Projection<T, U> projection)
		{
			select = (DbProjection) projection;
			// Returns this same query, so range settings applied through the Limitable still shape
			// the SQL built later.
			return (Limitable) this;
		}

		@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
		@Override
		public <U> U aggregate(final Projection<T, U> projection)
		{
			// Only a DbCount projection is accepted, otherwise IllegalArgumentException is thrown.
			// It replaces the current projection, and the first value is returned, with
			// NoSuchElementException if the stream yields nothing.
			Preconditions.checkArgument(projection instanceof DbCount);
			select = (DbProjection) projection;
			try (Stream<U> result = (Stream<U>) stream())
			{
				return result.findFirst().orElseThrow();
			}
		}

		@Override
		public List<T> list()
		{
			// try-with-resources closes the stream, and with it the result set, statement and
			// connection, once all rows are collected.
			try (Stream<T> result = stream())
			{
				return result.collect(Collectors.toList());
			}
		}

		@Override
		@SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
		public Stream<T> stream()
		{
			// These filters are added to the query's own restriction before rendering. For
			// example, a deleted column named is_deleted adds the condition "is_deleted = 0" with
			// no bound argument.
			if (StringUtils.isNotBlank(persister.getColDeleted()))
			{
				and(new DbQueryRestriction(persister.getColDeleted() + " = 0"));
			}

			if (StringUtils.isNotBlank(persister.getAdditionalIteratorWhereClause()))
			{
				and(new DbQueryRestriction(persister.getAdditionalIteratorWhereClause()));
			}

			// execute binds these values to the ? placeholders by position, starting at index 1.
			List<Object> arguments = new ArrayList<>();
			getDbQueryRestriction().appendValuesTo(arguments);
			return execute(queryString(), arguments);
		}

		private String queryString()
		{
			// Clause order matters: SELECT/FROM, then WHERE, then ORDER BY, then the range, which
			// every dialect handled below expects after ORDER BY.
			StringBuilder sb = new StringBuilder();
			appendSelectFrom(sb);
			appendWhere(sb);
			appendOrder(sb);
			appendRange(sb);
			return sb.toString();
		}

		private void appendSelectFrom(final StringBuilder sb)
		{
			// A configured iterator query replaces the whole SELECT ... FROM part. It can
			// therefore only serve projections whose rendered select clause is exactly the user
			// name column; anything else throws ViolationException.
			if (StringUtils.isNotBlank(persister.getIteratorQuery()))
			{
				String selectClause = select.appendTo(new StringBuilder()).toString();
				if (!persister.getColUserName().equals(selectClause))
				{
					throw new ViolationException("Cannot query anything but user identities when 'iteratorQuery' is configured");
				}
				sb.append(persister.getIteratorQuery());
			}
			else
			{
				sb.append("SELECT ");
				select.appendTo(sb);
				sb.append(" FROM ").append(persister.getUserTableName());
			}
		}

		private void appendWhere(final StringBuilder sb)
		{
			// No WHERE keyword is written when there are no restrictions.
			if (!getQueryRestriction().isEmpty())
			{
				sb.append(" WHERE ");
				getDbQueryRestriction().appendTo(sb);
			}
		}

		private void appendOrder(StringBuilder sb)
		{
			if (!orderClauses.isEmpty())
			{
				// For example, clauses "name ASC" and "created DESC" render as " ORDER BY name
				// ASC, created DESC".
				sb.append(" ORDER BY ").append(Joiner.on(", ").join(orderClauses));
			}
		}

		@SuppressFBWarnings("FORMAT_STRING_MANIPULATION")
		private void appendRange(StringBuilder sb)
		{
			if (isRangeSpecified())
			{
				// For example, fromIndex 20 and toIndex 30 give offset 20 and limit 10.
				int offset = getFromIndex();
				int limit = getToIndex() - getFromIndex();

				// SQL Server accepts OFFSET/FETCH only after an ORDER BY, so a neutral ordering is
				// added when the caller gave none.
				if (persister.getDbType() == DatabaseType.MSSQL && orderClauses.isEmpty())
				{
					sb.append(" ORDER BY (SELECT NULL) ");
				}

				// A configured range pattern takes precedence and is formatted with offset as the
				// first argument and limit as the second. When neither branch applies (DB2 or an
				// unknown type), nothing is appended, and execute trims the rows in Java instead.
				if (hasRangeQueryOverride())
				{
					sb.append(' ').append(String.format(persister.getRowsetRangePattern(), offset, limit));
				}
				else if (isNativeRangeSupported())
				{
					appendLimitOffsetClause(sb, offset, limit);
				}
			}

		}

		private void appendLimitOffsetClause(StringBuilder sql, int offset, int limit)
		{
			switch (persister.getDbType())
			{
				// With offset 20 and limit 10 this yields " OFFSET 20 ROWS  FETCH NEXT 10 ROWS
				// ONLY"; the next branch's dialects get " LIMIT 10 OFFSET 20".
				case ORACLE, MSSQL ->
				{
					sql.append(" OFFSET ").append(offset).append(" ROWS ");
					sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
				}
				case MYSQL, MARIADB, H2, POSTGRESQL ->
					sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
				// appendRange never reaches these cases, because it checks isNativeRangeSupported
				// first.
				case DB2, UNKNOWN -> throw new IllegalStateException("Database does not support native range query: " +
						persister.getDbType());
				default -> throw new IllegalStateException("Unhandled database type: " +
						persister.getDbType());
			}
		}

		private boolean hasRangeQueryOverride()
		{
			return StringUtils.isNotBlank(persister.getRowsetRangePattern());
		}

		private boolean isNativeRangeSupported()
		{
			// Must agree with appendLimitOffsetClause: the types that answer true here are exactly
			// the ones it renders.
			return switch (persister.getDbType())
			{
				case ORACLE, MSSQL, MYSQL, MARIADB, H2, POSTGRESQL -> true;
				case DB2, UNKNOWN -> false;
			};
		}

		@SuppressFBWarnings(value =
		{ "ODR_OPEN_DATABASE_RESOURCE", "OBL_UNSATISFIED_OBLIGATION" },
				justification = "Resources cannot be closed synchronously (in `finally`) due to the Stream being lazy.")
		protected <U> Stream<U> execute(final String query, final List<?> arguments)
		{
			// Bound argument values are logged at debug level alongside the query text.
			LOG.debug("Trying to execute SQL query \"" + query + "\" with arguments " + arguments);
			Connection connection = null;
			PreparedStatement statement = null;
			try
			{
				connection = persister.getSqlDataSource().getConnection();
				connection.setReadOnly(true);

				statement = connection.prepareStatement(query);

				int index = 1;
				for (Object argument : arguments)
				{
					// Each argument's JDBC setter is chosen from its runtime value, and JDBC
					// parameter indexes start at 1.
					HeuristicJavaTypes heuristicType = HeuristicJavaTypes.determineType(null, argument, false);
					heuristicType.setValueToStatement(statement, index, argument);
					index++;
				}

				ResultSet resultSet = statement.executeQuery();
				final Stream<U> result = toStream(connection, statement, resultSet);
				// Rows are trimmed in Java only when a range was requested but neither a pattern
				// nor a native SQL range applied. With a range of 20 to 30, the first 20 rows are
				// skipped and 10 are kept.
				final boolean isRangeEmulated = isRangeSpecified() && !hasRangeQueryOverride() && !isNativeRangeSupported();
				if (!isRangeEmulated)
				{
					return result;
				}
				return result.skip(getFromIndex()).limit(getToIndex() - getFromIndex());
			}
			catch (SQLException e)
			{
				// No stream exists yet to close these on failure, so they are closed here;
				// statement may still be null.
				close(statement, connection);
				throw new StoreFailureException(this, e);
			}
		}

		private <U> Stream<U> toStream(Connection connection, PreparedStatement statement, ResultSet resultSet)
		{
			final Stream<U> stream =
					toStream(resultSet, this::getResultFromCurrentRow);
			// Closing the stream closes the result set, statement and connection, in that order;
			// until then the connection stays open.
			return stream.onClose(() -> close(resultSet, statement, connection));
		}

		private <U> Stream<U> toStream(ResultSet resultSet, Function<ResultSet, Optional<U>> mapper)
		{
			Spliterator<U> spliterator = toSpliterator(resultSet, mapper);
			return StreamSupport.stream(spliterator, false);
		}

		private <U> Spliterator<U> toSpliterator(ResultSet resultSet, Function<ResultSet, Optional<U>> mapper)
		{
			// The size is unknown, so Long.MAX_VALUE is reported. One row is read per tryAdvance,
			// which makes the stream sequential and lazy.
			return new Spliterators.AbstractSpliterator<U>(Long.MAX_VALUE,
					Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE)
			{
				@Override
				public boolean tryAdvance(Consumer<? super U> action)
				{
					try
					{
						if (!resultSet.next())
						{
							return false;
						}
						Optional<U> result = mapper.apply(resultSet);
						// A row mapped to empty, such as a user the additional query does not
						// confirm, is passed over, yet true is returned so iteration moves on to
						// the next row.
						result.ifPresent(action);
						return true;
					}
					catch (SQLException e)
					{
						throw new StoreFailureException(this, e);
					}
				}
			};
		}

		private void close(final AutoCloseable... closeables)
		{
			try
			{
				// Closes in argument order; the first close failure is wrapped in
				// StoreFailureException and ends the loop.
				for (AutoCloseable c : closeables)
				{
					if (c != null)
					{
						c.close();
					}
				}
			}
			catch (Exception e)
			{
				throw new StoreFailureException(this, e);
			}
		}

		private <U> Optional<U> getResultFromCurrentRow(ResultSet resultSet)
		{
			// Unchecked cast: the caller's element type must match the projection set by select or
			// aggregate.
			return (Optional<U>) select.getResultFromCurrentRow(resultSet);
		}

		private DbRestriction getDbQueryRestriction()
		{
			return (DbRestriction) getQueryRestriction();
		}

		List<String> orderClauses()
		{
			// Returns the live list, not a copy, so classes in this package can add clauses that
			// appendOrder joins.
			return orderClauses;
		}

		private static DbPersistentUserProjection persistentUserProjection(final DatabaseUserPersister persister)
		{
			return new DbPersistentUserProjection(rs ->
			{
				// Each row opens its own connection for the by-name lookup and role loading. It is
				// separate from the iterating connection and is closed once the row is mapped.
				try (Connection conn = persister.getSqlDataSource().getConnection())
				{
					final String username = rs.getString(persister.getColUserName());
					final DatabaseUserPersister.PersistentUserByNameQuery query = persister
							.new PersistentUserByNameQuery(conn, username, false);
					try
					{
						// A NotFoundException means the configured additional query rejects this
						// user, so the row yields empty and the spliterator passes over it.
						query.ensureAdditionalQueryConfirmsThisResult(rs);
					}
					catch (NotFoundException e)
					{
						// Skip users that the additional query does not confirm.
						return Optional.empty();
					}
					// Build order: the base user from the row, then additional context data, then
					// context data, then roles from the persister, and finally the statically
					// granted roles parsed from their string form.
					AuthUserBeanImpl user = query.createUserFromResultSet(rs, Optional.empty());
					query.addAdditionalContextData(rs, user);
					query.addContextDataToUser(rs, user);
					query.addRoles(user);
					persister.getStaticallyGrantedRoles().stream().map(Role::parseRole).forEach(user::addRole);
					return Optional.of(user);
				}
				catch (SQLException | PersisterException e)
				{
					// Checked failures become unchecked so they can travel through the Stream.
					throw new StoreFailureException(e);
				}
			});
		}
	}

}
