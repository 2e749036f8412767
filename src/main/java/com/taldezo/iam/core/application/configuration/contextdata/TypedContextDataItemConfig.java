package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseAccessor;

/**
 * Common methods and constants for typed Context Data Items.
 */
public interface TypedContextDataItemConfig extends ContextDataItemConfig {

	String CONTEXT_DATA_NAME_DESCRIPTION = "Defines the reusable context data item representing the name and type of a value in the context data.";

	/**
	 * Matches the contextDataName field declared by each implementation. Keep it in step with
	 * those fields when renaming them.
	 */
	String CONTEXT_DATA_NAME_PROPERTY = "contextDataName";

	/**
	 * @return An accessor that allows loading a context data value of this type from the database.
	 */
	<T> DatabaseAccessor<T> getDatabaseAccessor();

}
