/*
 * Configures a context data item whose values are String. The nested name config gives the context
 * data name, the database column falls back to that name, and getDatabaseAccessor wraps the
 * resolved column in a StringContextDataItemDbAccessor. No validator or pattern applies here.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseAccessor;
import com.taldezo.iam.core.infrastructure.db.contextdata.StringContextDataItemDbAccessor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * A Context Data item that contains a {@link String}.
 */
@Plugin(description = "Context Data item of type String."
	+ "<p>The database column must be of a string type (e.g. VARCHAR/VARCHAR2 or CHAR (whitespaces are trimmed)) and the values of this context data item are guaranteed to be of type <code>java.lang.String</code>.</p>")
@NoArgsConstructor
public class StringContextDataItemConfig extends ContextDataItemConfigBase implements TypedContextDataItemConfig {

	/**
	 * Required; every getter that resolves the name dereferences it, so null leads to
	 * NullPointerException.
	 */
	@PluginProperty(description = TypedContextDataItemConfig.CONTEXT_DATA_NAME_DESCRIPTION, optional = false)
	private StringContextDataItemNameConfig contextDataName;

	/**
	 * Hides the interface constant of the same name and value, and equals the field name above, so
	 * both spellings address the same property.
	 */
	public static final String CONTEXT_DATA_NAME_PROPERTY = "contextDataName";

	/**
	 * Optional override, e.g. context data name "givenname" with this null reads column
	 * "givenname".
	 */
	@StringProperty(description = "The name of the database column to load into the context data in case it differs from the Context Data Name.", exampleValues = {
		"givenname", "name", "address" }, optional = true)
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
	public final DatabaseAccessor<String> getDatabaseAccessor() {
		// A new accessor is built each call from the resolved column name.
		return new StringContextDataItemDbAccessor(getDatabaseColumnName());
	}

	@Override
	public Class<?> getContextDataClass() {
		// Declares the runtime type of values, matching the String accessor.
		return String.class;
	}

	/**
	 * Lombok builder entry; readonlyOnUpdate goes to the base class and the other arguments are
	 * stored unchecked.
	 */
	@Builder
	public StringContextDataItemConfig(boolean readonlyOnUpdate, StringContextDataItemNameConfig contextDataName,
		String databaseColumnName) {
		super(readonlyOnUpdate);
		this.contextDataName = contextDataName;
		this.databaseColumnName = databaseColumnName;
	}
}
