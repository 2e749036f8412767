/*
 * Configures one legacy context data entry of a persister, holding the in-memory context data name
 * and an optional database column name. It reports Object as its context data class. Its name
 * property is the one that DatabaseUserPersisterContextUniqueness reads for legacy entries under
 * the "contextDataName" key.
 */
package com.taldezo.iam.core.misc.impl.persistency.db.contextdata;

import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfigBase;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Plugin(description = "Context Data entry using a heuristic auto-detection of the appropriate database and context data type. This type was the default up to IAM 6.4. For newer configurations, there are better replacements using explicitly typed plugins that guarantee specific types on the database and in the context data.")
@DeprecatedPlugin(description = "The use of this plugin is deprecated due to database compatibility reasons. " +
		"Consider using typed replacements (e.g. \"String Context Data Item\", \"Integer Context Data Item\", etc).")
public class LegacyContextDataItem extends ContextDataItemConfigBase {

	@StringProperty(
			description = "The name of the context data field of the user in memory under which the value is stored.",
			exampleValues = {"givenname","name", "address", "zip", "location"},
			optional = false
	)
	private String contextDataName;
	
	/**
	 * Holds the same text as the field name and as the key that the uniqueness check reads for
	 * legacy entries.
	 */
	public static final String CONTEXT_DATA_NAME_PROPERTY = "contextDataName";

	@StringProperty(
			description = "The name of the database column to load into the context data in case it differs from the Context Data Name.",
			exampleValues = {"givenname","name", "address", "zip", "location"},
			optional = true
	)
	private String databaseColumnName;

	@Override
	public String getContextDataName() {
		return contextDataName;
	}

	@Override
	public String getDatabaseColumnName() {
		// Falls back to the context data name when no column is set. For example, name "zip" with
		// no column gives "zip".
		return Optional.ofNullable(databaseColumnName).orElse(contextDataName);
	}

	@Override
	public Class<?> getContextDataClass() {
		// Returns Object rather than a concrete type, so the entry is not tied to a single Java
		// type.
		return Object.class;
	}

	/**
	 * Passes readonlyOnUpdate to the base class and stores both names unchanged. A null
	 * databaseColumnName is allowed and leads to the fallback in getDatabaseColumnName.
	 */
	@Builder
	public LegacyContextDataItem(boolean readonlyOnUpdate, String contextDataName, String databaseColumnName) {
		super(readonlyOnUpdate);
		this.contextDataName = contextDataName;
		this.databaseColumnName = databaseColumnName;
	}

}
