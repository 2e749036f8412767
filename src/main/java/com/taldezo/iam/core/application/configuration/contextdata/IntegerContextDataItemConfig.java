/*
 * Configures a context data item whose values are Integer. The nested name config gives the
 * context data name, the database column defaults to that name, and getDatabaseAccessor wraps the
 * resolved column in an IntegerContextDataItemDbAccessor. Unlike the date variant it has no
 * pattern and no configuration validator.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseAccessor;
import com.taldezo.iam.core.infrastructure.db.contextdata.IntegerContextDataItemDbAccessor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * A Context Data item that contains a {@link Integer}.
 */
@Plugin(description = "Context Data item of type Integer."
	+ "<p>The database column must be of an integer type (e.g. INTEGER) and the values of this context data item are guaranteed to be of type <code>java.lang.Integer</code>."
	+ " NULL values on the persistency are interpreted as 0.</p>")
@NoArgsConstructor
public class IntegerContextDataItemConfig extends ContextDataItemConfigBase implements TypedContextDataItemConfig {

	/**
	 * Required; getContextDataName dereferences it, so a null here makes the name, column and
	 * accessor getters throw NullPointerException.
	 */
	@PluginProperty(description = TypedContextDataItemConfig.CONTEXT_DATA_NAME_DESCRIPTION, optional = false)
	private IntegerContextDataItemNameConfig contextDataName;

	/**
	 * Optional override, e.g. context data name "failed_logins" with this left null reads column
	 * "failed_logins".
	 */
	@StringProperty(description = "The name of the database column to load into the context data in case it differs from the Context Data Name.", exampleValues = {
		"failed_logins", "total_logins" }, optional = true)
	private String databaseColumnName;

	@Override
	public String getContextDataName() {
		return contextDataName.getContextDataName();
	}

	@Override
	public String getDatabaseColumnName() {
		return Optional.ofNullable(databaseColumnName).orElse(getContextDataName());
	}

	@Override
	public final DatabaseAccessor<Integer> getDatabaseAccessor() {
		// Builds a fresh accessor per call from the resolved column name.
		return new IntegerContextDataItemDbAccessor(getDatabaseColumnName());
	}

	@Override
	public Class<?> getContextDataClass() {
		// Declares the runtime type of values, matching the Integer accessor above.
		return Integer.class;
	}

	/**
	 * Lombok builder entry; readonlyOnUpdate is handed to the base class, other arguments are
	 * stored as given.
	 */
	@Builder
	public IntegerContextDataItemConfig(boolean readonlyOnUpdate, IntegerContextDataItemNameConfig contextDataName,
		String databaseColumnName) {
		super(readonlyOnUpdate);
		this.contextDataName = contextDataName;
		this.databaseColumnName = databaseColumnName;
	}
}
