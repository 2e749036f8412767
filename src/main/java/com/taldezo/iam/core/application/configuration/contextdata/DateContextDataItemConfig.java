/*
 * Configures a context data item whose values are LocalDate. The nested name config supplies the
 * context data name, and the database column defaults to that name. getDatabaseAccessor builds a
 * DateContextDataItemDbAccessor from the column name plus an optional formatter, which is taken
 * from a SingletonCache keyed by the pattern string. The static validateConfiguration works on the
 * raw plugin configuration rather than on an instance, and rejects a pattern that
 * DateTimeFormatter.ofPattern, the same factory the cache uses, throws on.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.core.application.configuration.SingletonCache;
import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseAccessor;
import com.taldezo.iam.core.infrastructure.db.contextdata.DateContextDataItemDbAccessor;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

/**
 * A Context Data item that contains a {@link LocalDate}.
 */
@Plugin(description = "Context Data item that contains a date (only contains year, month and day but no time information)."
	+ "<p>The database column must either be of a date type (e.g. DATE; TIMESTAMP and DATETIME will also work where supported) or of a string type (e.g. VARCHAR, CHAR (whitespaces are removed automatically)),"
	+ " in which case a date pattern <b>must</b> be specified).</p>"
	+ "<p>The values of this context data item are guaranteed to be of type <code>java.time.LocalDate</code>.</p>")
@NoArgsConstructor
public class DateContextDataItemConfig extends ContextDataItemConfigBase implements TypedContextDataItemConfig {

	/**
	 * Required. getContextDataName, getDatabaseColumnName and getDatabaseAccessor all dereference
	 * it, so a null value makes each of them throw NullPointerException.
	 */
	@PluginProperty(description = TypedContextDataItemConfig.CONTEXT_DATA_NAME_DESCRIPTION, optional = false)
	private DateContextDataItemNameConfig contextDataName;

	/**
	 * Null means the column carries the context data name, e.g. name "birthdate" with no column
	 * set reads column "birthdate".
	 */
	@StringProperty(description = "The name of the database column to load into the context data in case it differs from the Context Data Name.", exampleValues = "birthdate", optional = true)
	private String databaseColumnName;

	/**
	 * Null yields an empty Optional formatter in getDatabaseAccessor.
	 */
	@StringProperty(description = "If the database uses a column of any string type (e.g. VARCHAR or CHAR), a date pattern must be specified to convert the value from database to a "
		+ "LocalDate. Invalid values on the database are treated as NULL.", suggestedValues = { "yyyy-MM-dd",
			"dd.MM.yyyy" }, optional = true)
	private String datePatternForStringColumns;

	/**
	 * Equals the field name above; validateConfiguration looks the pattern up under this key, so
	 * renaming the field without this constant would make the validator read nothing.
	 */
	public static final String DATE_PATTERN_FOR_STRING_COLUMNS_PROPERTY = "datePatternForStringColumns";

	/**
	 * Maps a pattern string to a formatter built by DateTimeFormatter::ofPattern;
	 * getDatabaseAccessor asks it via get with the configured pattern.
	 */
	private final SingletonCache<String, DateTimeFormatter> dateTimeFormatter = new SingletonCache<>(DateTimeFormatter::ofPattern);

	/**
	 * Checks if the given date pattern is valid.
	 *
	 * @param config
	 *            The configuration
	 * @param env
	 *            The configuration environment
	 * @param context
	 *            The configuration context
	 * @param valEnv
	 *            The environment
	 * @throws ConfigurationException
	 *             if the given date pattern is not valid.
	 */
	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
		Environment valEnv) throws ConfigurationException {

		// Returns the effective value of the property for this environment and context; null when
		// no pattern is configured.
		String datePattern = StringPropertyValueReader.effectiveStringConfigValue(config, DATE_PATTERN_FOR_STRING_COLUMNS_PROPERTY, env,
			context);
		// The pattern is optional, so an absent one needs no check.
		if (datePattern != null) {
			try {
				// The formatter is discarded; only whether ofPattern throws matters, e.g.
				// "dd.MM.yyyy" passes while "yyyy-'MM" (unclosed quote) raises
				// IllegalArgumentException.
				DateTimeFormatter.ofPattern(datePattern);
			} catch (IllegalArgumentException e) {
				// Turns the library error into a violation tied to this property so the message
				// points at the offending setting.
				throw new PropertyConstraintViolationException(DATE_PATTERN_FOR_STRING_COLUMNS_PROPERTY, config, env, context,
					"Pattern is not valid.");
			}
		}
	}

	@Override
	public String getContextDataName() {
		return contextDataName.getContextDataName();
	}

	@Override
	public String getDatabaseColumnName() {
		// Falls back to the context data name when no explicit column is configured.
		return Optional.ofNullable(databaseColumnName).orElse(getContextDataName());
	}

	@Override
	public final DatabaseAccessor<LocalDate> getDatabaseAccessor() {
		// Creates a new accessor on each call; map consults the cache only when a pattern is set,
		// so "yyyy-MM-dd" gives a formatter and null gives Optional.empty().
		return new DateContextDataItemDbAccessor(getDatabaseColumnName(), Optional.ofNullable(datePatternForStringColumns).map(
			dateTimeFormatter::get));
	}

	@Override
	public Class<?> getContextDataClass() {
		return LocalDate.class;
	}

	/**
	 * Used by Lombok's builder; readonlyOnUpdate goes to the base class and the rest is stored
	 * without checks, nulls included.
	 */
	@Builder
	public DateContextDataItemConfig(boolean readonlyOnUpdate, DateContextDataItemNameConfig contextDataName,
		String databaseColumnName, String datePatternForStringColumns) {
		super(readonlyOnUpdate);
		this.contextDataName = contextDataName;
		this.databaseColumnName = databaseColumnName;
		this.datePatternForStringColumns = datePatternForStringColumns;
	}

}
