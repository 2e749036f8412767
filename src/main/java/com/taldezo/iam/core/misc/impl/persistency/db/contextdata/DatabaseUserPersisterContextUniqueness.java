/*
 * Checks that the context data entries configured under a persister's "contextDataColumns" list
 * use each context data name at most once, and each effective database column at most once.
 * check() walks the entries in order and builds both sets as it goes. For each entry,
 * getContextDataFieldNameAndVerifyUniqueness picks how to read the name from the plugin class and
 * tests it against the name set. check() then tests the resulting column against the column set.
 * The first clash found throws a PropertyConfigurationException naming the offending property.
 */
package com.taldezo.iam.core.misc.impl.persistency.db.contextdata;

import com.taldezo.iam.core.application.configuration.contextdata.TypedContextDataItemConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@AllArgsConstructor
public final class DatabaseUserPersisterContextUniqueness {

	private final PluginConfiguration config;
	private final ConfigurationEnvironment env;
	private final ConfigurationContext context;

	/**
	 * Returns normally when there is no entry or no clash. Two entries named "zip" and "postcode",
	 * where the second sets databaseColumnName "zip", fail on the column test for the second
	 * entry.
	 */
	public void check() throws ConfigurationException {
		List<PluginConfiguration> ctxDataPlugins = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, "contextDataColumns", env, context);

		// A null or empty list has nothing to compare, so the check ends at once.
		if (CollectionUtils.isEmpty(ctxDataPlugins))
			return;

		// Both sets live only for this call, so uniqueness is judged within one persister's list.
		Set<String> ctxDataFields = new HashSet<>();
		Set<String> dbFields = new HashSet<>();

		for(PluginConfiguration ctxDataPlugin : ctxDataPlugins) {
			Optional<String> ctxDataFieldName = this.getContextDataFieldNameAndVerifyUniqueness(ctxDataFields, ctxDataPlugin);

			// Entries of an unhandled plugin class, or with no context data name, are left out of
			// the column check as well.
			if(!ctxDataFieldName.isPresent())
				continue;

			// The column comes from the entry's own "databaseColumnName" and falls back to the
			// context data name. For example, name "zip" with no column gives column "zip".
			Optional<String> dbColName = Optional.ofNullable(StringPropertyValueReader.effectiveStringConfigValue(ctxDataPlugin, "databaseColumnName", env, context));
			String columnName = dbColName.orElse(ctxDataFieldName.get());

			// Set.add returns false when the column was already seen, which marks the duplicate.
			if(!dbFields.add(columnName))
				throw new PropertyConfigurationException(ctxDataPlugin, env, context,
						"Multiple context data fields with the same database column name found within the same persister: " + columnName, "databaseColumnName");
		}
	}

	/**
	 * Reads the name according to the plugin class, records it in ctxDataFields and throws on a
	 * repeat. An empty result means the entry had no name or is of another class, and nothing is
	 * recorded.
	 */
	private Optional<String> getContextDataFieldNameAndVerifyUniqueness(Set<String> ctxDataFields, PluginConfiguration ctxDataPlugin) throws ConfigurationException {
		Class<?> pluginClass = this.getPluginClass(ctxDataPlugin);

		// Legacy entries hold the name directly, while typed entries hold it inside a nested
		// plugin. That is why the two branches read it differently.
		if(LegacyContextDataItem.class.isAssignableFrom(pluginClass)) {
			Optional<String> ctxDataFieldName = this.getLegacyCtxDataField(ctxDataPlugin);

			if (ctxDataFieldName.isPresent() && !ctxDataFields.add(ctxDataFieldName.get())) {
				throw new PropertyConfigurationException(ctxDataPlugin, env, context,
						"Multiple context data fields with the same context data name found within the same persister: " + ctxDataFieldName.get(), "contextDataName");
			}

			return ctxDataFieldName;
		} else if(TypedContextDataItemConfig.class.isAssignableFrom(pluginClass)) {
			Optional<String> ctxDataFieldName = this.getTypedCtxDataField(ctxDataPlugin);

			if (ctxDataFieldName.isPresent() && !ctxDataFields.add(ctxDataFieldName.get())) {
				throw new PropertyConfigurationException(ctxDataPlugin, env, context,
						"Multiple context data fields with the same context data name found within the same persister: " + ctxDataFieldName.get(), "contextDataName");
			}

			return ctxDataFieldName;
		} else {
			// Other plugin classes take part in neither uniqueness test.
			return Optional.empty();
		}
	}

	/**
	 * Turns a class-loading InitializeException into a ConfigurationException tied to this entry,
	 * so callers see one checked exception type.
	 */
	private Class<?> getPluginClass(PluginConfiguration ctxDataPlugin) throws ConfigurationException {
		try {
			return ctxDataPlugin.getPluginClass();
		} catch (InitializeException e) {
			throw new ConfigurationException(ctxDataPlugin, env, context,
					"Exception while loading plugin class: " + e.getMessage(), e);
		}
	}

	/**
	 * The "contextDataName" property of a typed entry is itself a plugin, and its own
	 * "contextDataName" string carries the name. A missing nested plugin or string yields empty.
	 */
	private Optional<String> getTypedCtxDataField(PluginConfiguration ctxDataPlugin) throws PropertyConfigurationException {
		PluginConfiguration namePlugin = PluginPropertyValueReader.effectivePluginPropertyValue(ctxDataPlugin, "contextDataName", env, context);

		if(namePlugin != null) {
			String ctxDataFieldName = StringPropertyValueReader.effectiveStringConfigValue(namePlugin, "contextDataName", env, context);
			return Optional.ofNullable(ctxDataFieldName);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Legacy entries store the name as a plain string property, and a missing value yields empty.
	 */
	private Optional<String> getLegacyCtxDataField(PluginConfiguration ctxDataPlugin) throws PropertyConfigurationException {
		return Optional.ofNullable(StringPropertyValueReader.effectiveStringConfigValue(ctxDataPlugin, "contextDataName", env, context));
	}

}
