/*
 * Handles sensitive string properties, meaning StringProperty fields marked sensitive. Their
 * values may be plain, scrambled, kept in an external file, or referenced by an ID in a secure
 * external storage. On the model side a property is a PasswordObject, and on the configuration
 * side a SimplePropertyConfiguration. setValueInConfiguration writes the password with its
 * scrambling state and storage ID, and translateFromConfigToModel rebuilds the object, deriving
 * the external-file flag from the stored value. Static helpers report whether a property is
 * defined or externally stored without needing a field, and validation can confirm a referenced
 * storage ID exists before the inherited string validation runs.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin property handler for {@link StringProperty}s that are sensitive, like passwords,
 * private keys, etc.
 */
public class PasswordPropertyProcessor extends StringPropertyProcessorBase<PasswordPropertyProcessor.PasswordObject> {


	/**
	 * Holds the password together with the information whether it is scrambled,
	 * referenced in the external storage or stored in an external file.
	 */
	@Value
	@EqualsAndHashCode
	@ToString
	public static class PasswordObject {
		private final String password;
		private final Optional<String> externalStorageId;
		private final boolean scrambled;
		private final boolean externalFile;

		/**
		 * Replaces a missing external storage ID with an empty {@link Optional}.
		 */
		@Builder
		public PasswordObject(String password, Optional<String> externalStorageId,
							  boolean scrambled, boolean externalFile) {
			this.password = password;
			// Normalizing null to an empty Optional means a builder call that never sets
			// externalStorageId still yields a usable Optional. This lets isEmpty and callers use
			// isEmpty() and orElse without null checks.
			this.externalStorageId = externalStorageId == null ? Optional.empty() : externalStorageId;
			this.scrambled = scrambled;
			this.externalFile = externalFile;
		}

		public boolean isEmpty() {
			// The object is empty only when nothing at all is set. A whitespace-only password
			// counts as blank, but any storage ID or either flag makes the object non-empty.
			return StringUtils.isBlank(this.password)
					&& this.externalStorageId.isEmpty()
					&& !this.scrambled
					&& !this.externalFile;
		}
	}


	/**
	 * When the password from the external storage is referenced, this method saves the reference
	 * in the configuration, but it is still possible, to store a "real" password, too.
	 *
	 * @param config        the plugin configuration to set the value in
	 * @param field         the field to set the value for
	 * @param env           the environment
	 * @param context       the context
	 * @param variable      the configuration variable, if any
	 * @param value         a value consisting of the password as string and
	 *                      the optional secure external storage ID
	 */
	@Override
	public void setValueInConfiguration(@NonNull MutablePluginConfiguration config,
			@NonNull Field field,
			@NonNull ConfigurationEnvironment env,
			@NonNull ConfigurationContext context,
			@NonNull Optional<ConfigurationVariable> variable,
			PasswordObject value) throws PropertyConstraintViolationException {
		if (value == null) {
			// A null value becomes an all-unset object: null password, empty storage ID, and both
			// flags false. The stored property therefore gets a null value and is not scrambled.
			value = PasswordObject.builder().build();
		}
		String configValue = translateFromModelToConfig(value);

		boolean scrambled = value.isScrambled();
		String scrambledValue = null;
		// When scrambled, the plain value is still stored as value, and the scrambled form is kept
		// separately as originalScrambledValue. A scrambling failure surfaces as a constraint
		// violation on this property.
		if (scrambled) {
			try {
				scrambledValue = PropertyExternalFileUtils.scrambleString(configValue);
			} catch (InitializeException e) {
				throw new PropertyConstraintViolationException(field.getName(), config,
						env, context, "Cannot scrambled config value.", e);
			}
		}

		// The object's externalFile flag is not written, because translateFromConfigToModel
		// recomputes it from the value. An empty storage ID is stored as null.
		SimplePropertyConfiguration propertyConfiguration = SimplePropertyConfiguration.builder()
				.name(field.getName())
				.value(configValue)
				.scrambled(scrambled)
				.originalScrambledValue(scrambledValue)
				.externalStorageId(value.getExternalStorageId().orElse(null))
				.variable(variable)
				.build();
		config.setProperty(propertyConfiguration, env, context);
	}

	@Override
	public PasswordObject translateFromConfigToModel(Field field, Object configValue) {
		// Expects the SimplePropertyConfiguration object itself rather than a raw value. Any other
		// type fails with ClassCastException.
		SimplePropertyConfiguration conf = ((SimplePropertyConfiguration) configValue);
		return PasswordObject.builder().password(conf.getValue())
				.scrambled(conf.isScrambled())
				.externalStorageId(conf.getExternalStorageId())
				.externalFile(PropertyExternalFileUtils.isStringInExternalFile(conf.getValue()))
				.build();
	}

	@Override
	public String translateFromModelToConfig(PasswordObject modelValue) {
		return modelValue.getPassword();
	}

	@Override
	public PasswordObject getDefaultValue(Field reflectedField) {
		// No default is ever offered. This matches checkAnnotationConstraints, which rejects a
		// sensitive property with a non-blank default.
		return null;
	}

	@Override
	public boolean hasDefaultValue(Field reflectedField) {
		return false;
	}

	@Override
	public boolean isCapableOfHandling(Field field) {
		// Narrows the inherited string check, so only StringProperty fields marked sensitive are
		// taken by this processor.
		return super.isCapableOfHandling(field) && getAnnotation(field).isSensitive();
	}

	/**
	 * A property counts as defined if it references a storage ID, even with a blank value, or if
	 * its value is non-blank. A missing property gives false, and a property of another
	 * configuration kind throws PropertyTypeMismatchException.
	 */
	public static boolean isDefined(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		SimplePropertyConfiguration simplePropertyConfiguration = getSimplePropertyConfiguration(config,
				propertyName, env, context);
		if (simplePropertyConfiguration == null) {
			return false;
		}
		return simplePropertyConfiguration.getExternalStorageId().isPresent()
				|| StringUtils.isNotBlank(simplePropertyConfiguration.getValue());
	}

	/**
	 * Unlike isDefined, a plain non-blank value gives false here. Only a storage ID or a value
	 * recognized by isStringInExternalFile gives true.
	 */
	public static boolean isExternallyStored(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		SimplePropertyConfiguration simplePropertyConfiguration = getSimplePropertyConfiguration(config, propertyName, env, context);
		if (simplePropertyConfiguration == null) {
			return false;
		}
		return simplePropertyConfiguration.getExternalStorageId().isPresent()
				|| PropertyExternalFileUtils.isStringInExternalFile(simplePropertyConfiguration.getValue());
	}

	@Nullable
	private static SimplePropertyConfiguration getSimplePropertyConfiguration(PluginConfiguration config,
			String propertyName,
			ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException {
		PropertyConfiguration propertyConfiguration = config.getPropertyConfiguration(propertyName, env, context);
		// A missing property passes through as null, which the cast permits. Only a present
		// property of another configuration kind is rejected.
		if (propertyConfiguration != null && !(propertyConfiguration instanceof SimplePropertyConfiguration)) {
			throw new PropertyTypeMismatchException(propertyName, config, env,
					context, String.format("Type mismatch: Property \"%s\" is not a simple property",
							propertyName));
		}
		return (SimplePropertyConfiguration) propertyConfiguration;
	}

	@Override
	public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
		StringProperty annotation = getAnnotation(field);
		// Only a non-blank default is rejected, so a default that is empty or whitespace is
		// allowed through to the inherited checks.
		if (StringUtils.isNotBlank(annotation.defaultValue()) && annotation.isSensitive()) {
			return "It is not allowed to define a StringProperty to be sensitive and have a default.";
		}
		return super.checkAnnotationConstraints(field, fieldsOfSamePlugin);
	}

	@Override
	public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment env, ConfigurationContext context, ValidationEnvironment validationEnv)
					throws ConfigurationException {
		SimplePropertyConfiguration propertyConf = (SimplePropertyConfiguration)
				pluginConfiguration.getPropertyConfiguration(field.getName(), env, context);
		// A missing property yields false here, so the storage check is skipped and only the
		// inherited validation runs.
		boolean usesExternalStorageId = propertyConf != null && propertyConf.getExternalStorageId().isPresent();
		// The storage lookup is done only when the validation environment asks for external secret
		// keys to be checked. It runs before the inherited validation, so a missing key is
		// reported first.
		if (usesExternalStorageId && validationEnv.validateExternalSecretsKeys()) {
			checkSecureExternalStorageContainsValue(validationEnv, field.getName(),
					propertyConf.getExternalStorageId().get(), pluginConfiguration, env, context);
		}
		// The inherited string validation runs in every case once the optional storage check has
		// passed.
		super.validateConfiguration(field, pluginConfiguration, env, context, validationEnv);
	}

	private void checkSecureExternalStorageContainsValue(ValidationEnvironment validationEnv,
			String propertyName, String externalStorageId,
			PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
			ConfigurationContext context)
			throws ConfigurationException {
		// A storage ID can only be checked against the instance environment. When this check is
		// requested for another environment, a referenced ID fails validation instead of being
		// skipped.
		if (!env.equals(validationEnv.instanceEnvironment())) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
					String.format("The referenced external storage ID '%s' can not be validated for non instance environment '%s'.",
							externalStorageId, env.toString()));
		}
		// Only the key's existence is queried through the validation environment. No secret value
		// is read here.
		if (!validationEnv.externalSecretKeyExists(externalStorageId)) {
			throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
					String.format("The referenced external storage ID '%s' is not present.", externalStorageId));
		}
	}

}
