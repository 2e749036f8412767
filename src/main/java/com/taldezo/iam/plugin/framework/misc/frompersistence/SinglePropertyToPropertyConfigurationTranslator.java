/*
 * Turns one persisted property into one PropertyConfiguration by acting as a visitor: whichever
 * visit method runs fills the created field once, and getCreated hands it back afterwards, so the
 * order of calls must be exactly one visit followed by getCreated. Simple values that look
 * scrambled are unscrambled only when the plugin field is marked sensitive (or the plugin class
 * cannot be found) and a trial unscramble succeeds, and the scrambled text is kept next to the
 * plain value. Plugin, list and map references are resolved through the shared TranslationState,
 * and any plugin without a registered translation becomes null.
 */
package com.taldezo.iam.plugin.framework.misc.frompersistence;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PropertyVisitor;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Translates a single persistent-model (medusa) property to the equivalent domain model property and sets its static
 * configuration.
 */
final class SinglePropertyToPropertyConfigurationTranslator implements PropertyVisitor {
	/**
	 * Used only to report values that look scrambled but fail to unscramble.
	 */
	@SuppressWarnings("java:S1312")
	private static final ELogger LOG = ELoggerFactory.getLogger(SinglePropertyToPropertyConfigurationTranslator.class);

	/** Internal state. */
	private final PluginConfiguration pluginConfiguration;
	/**
	 * Map shared across translators from persisted plugins to their translated configurations; all
	 * plugin references are resolved through it.
	 */
	private final TranslationState translation;

	/** The property we set the configuration of. */
	private PropertyConfiguration created;

	/**
	 * Constructor.
	 *
	 * @param translation         see {@link TranslationState}
	 * @param pluginConfiguration our configuration
	 */
	public SinglePropertyToPropertyConfigurationTranslator(TranslationState translation, PluginConfiguration pluginConfiguration) {
		this.pluginConfiguration = Preconditions.checkNotNull(pluginConfiguration);
		this.translation = Preconditions.checkNotNull(translation);
	}

	@Override
	public void visitSimpleProperty(SimpleProperty property) {
		// Each instance translates one property only, so a second visit fails with
		// IllegalStateException.
		Preconditions.checkState(created == null);
		String value = property.getValue().orElse(null);
		// True only when the value looks scrambled, its field may hold sensitive data and a trial
		// unscramble works; otherwise the stored text is used as the plain value.
		boolean scrambled = isScrambled(property, value);
		String scrambledValue = null;
		if (scrambled) {
			scrambledValue = value;
			// The original scrambled text is kept in originalScrambledValue, and the plain result
			// becomes the value.
			value = descramble(value);
		}
		created = SimplePropertyConfiguration.builder()
											 .name(property.getName())
											 .value(value)
											 .scrambled(scrambled)
											 .originalScrambledValue(scrambledValue)
											 .externalStorageId(property.getSecureExternalStorageId().orElse(null))
											 .variable(property.getVariable().map(ConfigurationVariable::parse))
											 .build();
	}

	private boolean isScrambled(SimpleProperty property, String value) {
		// All three checks must pass; for example, a value that looks scrambled on a field without
		// a sensitive StringProperty stays as stored, with scrambled set to false.
		if (PropertyExternalFileUtils.isScrambledString(value) && mayContainScrambledValues(property.getName())) {
			return tryDescrambling(value);
		}
		return false;
	}

	/**
	 * The unscrambled result is thrown away here and only success is reported; a failure is logged
	 * and the value is treated as plain text.
	 */
	private boolean tryDescrambling(String value) {
		try {
			PropertyExternalFileUtils.unscrambleString(value);
			return true;
		} catch (InitializeException e) {
			LOG.error(
					LogTypes.CONFIGURATION_ERROR,
					"Error unscrambling value {1}.",
					new Object[] { value },
					e);
			return false;
		}
	}

	/**
	 * Checks if the given property can contain scrambled values by inspecting the @StringProperty annotation.
	 *
	 * @param fieldName the field name
	 * @return true if it is sensitive or the plugin class is unknown, false otherwise
	 */
	private boolean mayContainScrambledValues(String fieldName) {
		// A blank name cannot match a field, so it is treated as not sensitive.
		if (StringUtils.isBlank(fieldName)) {
			return false;
		}
		Class<?> pluginClass;
		try {
			pluginClass = pluginConfiguration.getPluginClass();
		} catch (InitializeException e) {
			return true; // plugin class unknown: assume the property may be sensitive
		}
		// A null class is handled like an unknown one: the property is assumed to be sensitive.
		if (pluginClass == null) {
			return true;
		}
		Field field;
		try {
			// The field is searched in the plugin class and its superclasses; if loading fails or
			// the field is missing, the value is treated as not sensitive.
			field = PluginClassCache.declaredFieldConsideringParents(pluginClass, fieldName);
		} catch (PluginClassLoadingException | NoSuchFieldException e) {
			return false;
		}
		StringProperty sp = field.getAnnotation(StringProperty.class);
		// Only an explicit sensitive flag counts; a field without the annotation is not sensitive.
		return (sp != null && sp.isSensitive());
	}

	private String descramble(String value) {
		try {
			return PropertyExternalFileUtils.unscrambleString(value);
		} catch (InitializeException e) {
			// This is reached only if unscrambling fails for a value that tryDescrambling has just
			// unscrambled without error.
			throw new IllegalStateException("Cannot unscramble value even if it was unscrambled before");
		}
	}

	@Override
	public void visitSimpleListProperty(SimpleListProperty property) {
		Preconditions.checkState(created == null);
		// The list values are passed on as they are, with no scramble handling.
		created = new SimpleListPropertyConfiguration(
				property.getName(),
				property.getValues(),
				property.getVariable().map(ConfigurationVariable::parse));
	}

	@Override
	public void visitPluginProperty(PluginProperty property) {
		Preconditions.checkState(created == null);
		created = new PluginPropertyConfiguration(
				property.getName(),
				determineValue(property),
				property.getVariable().map(ConfigurationVariable::parse));
	}

	/**
	 * An empty value and a plugin with no registered translation both give null, so all plugins
	 * must be registered in the TranslationState before their referencing properties are visited.
	 */
	private MutablePluginConfiguration determineValue(PluginProperty property) {
		Optional<Plugin> value = property.getValue();
		if (value.isPresent()) {
			return translation.getPluginConfigurationFor(value.get()).orElse(null);
		}
		return null;
	}

	@Override
	public void visitPluginMapProperty(PluginMapProperty property) {
		Preconditions.checkState(created == null);
		// Each key is kept even when its plugin has no translation, in which case it maps to null.
		Map<String, PluginConfiguration> map = Maps.newHashMapWithExpectedSize(property.getPluginMap().size());
		for (Map.Entry<String, Plugin> entry : property.getPluginMap().entrySet()) {
			MutablePluginConfiguration pluginInMap = translation.getPluginConfigurationFor(entry.getValue()).orElse(null);
			map.put(entry.getKey(), pluginInMap);
		}
		created = new PluginMapPropertyConfiguration(
				property.getName(),
				map,
				property.getVariable().map(ConfigurationVariable::parse));
	}

	@Override
	public void visitPluginListProperty(PluginListProperty property) {
		Preconditions.checkState(created == null);
		// The order and size of the list are kept, and unresolved plugins show up as null
		// elements.
		List<PluginConfiguration> plugins = Lists.newArrayListWithCapacity(property.getPlugins().size());
		for (Plugin plugin : property.getPlugins()) {
			plugins.add(translation.getPluginConfigurationFor(plugin).orElse(null));
		}
		created = new PluginListPropertyConfiguration(
				property.getName(),
				plugins,
				property.getVariable().map(ConfigurationVariable::parse));
	}

	public PropertyConfiguration getCreated() {
		// Fails with IllegalStateException if no visit method has run yet.
		Preconditions.checkState(created != null);
		return created;
	}
}
