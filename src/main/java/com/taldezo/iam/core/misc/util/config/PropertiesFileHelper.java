package com.taldezo.iam.core.misc.util.config;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * This class contains convenient static helper methods for reading configurations.
 * <p>
 * The class also provides methods for reading values as specified in Properties instances.
 * <p>
 * The {@code getXxx...WithLogging} methods have the same behavior as the corresponding {@code getXxx} methods. However they
 * also handle logging errors and warnings for missing, invalid and default values. Furthermore they handle string resources
 * that are read from external files and encrypted string resources.
 * <p>
 * The following constant Strings are used:
 * <ul>
 * <li>{@code FILE}: Prefix used in string resourced specified as file name</li>
 * <li>{@code SCRAMBLED}: Prefix used in encrypted string resourced</li>
 * </ul>
 *
 * @see PropertyExternalFileUtils
 */
public final class PropertiesFileHelper {

	/**
	 * Configuration property key prefix
	 */
	private static final String INCLUDE_PREFIX = "include.";

	/**
	 * Maximum configuration properties includes
	 */
	private static final int MAX_INCLUDES = 128;

	private abstract static class Logging {

		/**
		 * Returns the logged text so callers can use it as the exception message.
		 */
		private static String logErrorForMissingValue(ELogger logger, String key) {
			StringBuilder message = new StringBuilder("Could not find value for configuration property \"").append(key)
					.append('"');
			message.append('.');
			logger.error(LogTypes.CONFIGURATION_ERROR, message.toString());
			return message.toString();
		}

		private static void logInfoForMissingValueWithDefault(ELogger logger, boolean logWarnOnDefault, String key,
				Object defaultValue) {
			if (!logWarnOnDefault) {
				return;
			}
			StringBuilder message = new StringBuilder("Could not find value for configuration property \"").append(key)
					.append('"');
			appendDefaultValue(message, defaultValue);
			logger.info(LogTypes.CONFIGURATION_ERROR, message.toString());
		}

		private static void logInfoForInvalidValueWithDefault(ELogger logger, boolean logWarnOnDefault, String key,
				Object invalidValue, Object defaultValue) {
			if (!logWarnOnDefault) {
				return;
			}
			StringBuilder message = new StringBuilder("The value \"").append(invalidValue)
					.append("\" is not a valid value for configuration property \"")
					.append(key)
					.append('"');
			appendDefaultValue(message, defaultValue);
			logger.info(LogTypes.CONFIGURATION_ERROR, message);
		}

		/**
		 * Logs whether or not logWarnOnDefault is set; the flag is not checked here.
		 */
		private static String logInfoForFileErrorWithDefault(ELogger logger, boolean logWarnOnDefault, File file,
				Object defaultValue) {
			StringBuilder message = new StringBuilder("Could not read string from file: \"").append(file).append('"');
			appendDefaultValue(message, defaultValue);
			logger.info(LogTypes.CONFIGURATION_ERROR, message.toString());
			return message.toString();
		}

		private static void appendDefaultValue(StringBuilder builder, Object defaultValue) {
			builder.append(". Using default value \"").append(defaultValue).append("\" instead.");
		}

	}

	private static final ELogger LOG = ELoggerFactory.getLogger(PropertiesFileHelper.class);

	private PropertiesFileHelper() {
	}

	/**
	 * Read property
	 *
	 * @param properties
	 * 		Properties to look at. Can be {@code null}
	 * @param key
	 * 		Key of the property to read
	 * @return Value of the property or {@code null}
	 */
	@Deprecated
	public static String getProperty(Properties properties, String key) {
		// With forceValue false the inner call never throws, so the catch only guards that
		// contract.
		try {
			return getProperty(properties, key, false);
		} catch (InitializeException e) {
			// should never happen
			throw new AssertionError(
					"programming error in " + PropertiesFileHelper.class.getName() + "getProperty(..., boolean forceValue): "
							+ e.getMessage());
		}
	}

	/**
	 * Read property
	 *
	 * @param properties
	 * 		Properties to look at. Can be {@code null}
	 * @param key
	 * 		Key of the property to read
	 * @param forceValue
	 * 		If {@code true} the value must be present (not {@code null}), throws exception if missing,
	 * 		if {@code false} a missing value is OK and returned as-is
	 * @return Value of the property or {@code null}
	 * @throws InitializeException
	 * 		If no value is found for the specified key and {@code forceValue} is {@code true}
	 */
	@Deprecated
	public static String getProperty(Properties properties, String key, boolean forceValue)
			throws InitializeException {
		// A null Properties is treated like a missing key.
		if (properties == null) {
			if (!forceValue) {
				return null;
			}
			throw new InitializeException(
					"Could not find configuration property \"" + key + "\" because properties null");
		}
		if (key == null) {
			throw new IllegalArgumentException("key null");
		}
		String result = properties.getProperty(key, properties.getProperty(key));
		if (result == null) {
			if (!forceValue) {
				return null;
			}
			throw new InitializeException("Configuration value not found: \"" + key + "\"");
		}
		return result;
	}

	/**
	 * Returns the string associated with the property specified by {@code key}. In comparison to {@code getProperty} this
	 * additionally logs an error if the property is not found, or it is empty.
	 * <p>
	 * In comparison to {@code getStringResourceWithLogging} this does not check that the property value is also stored in an
	 * external file.
	 *
	 * @param logger
	 * 		Logger to use for error logging
	 * @param properties
	 * 		Properties to look at. Can be {@code null}
	 * @param key
	 * 		Key of the property to read
	 * @return The value found
	 * @throws InitializeException
	 * 		If no value is found for the specified key
	 */
	@Deprecated
	public static String getStringPropertyWithLogging(ELogger logger, Properties properties, String key)
			throws InitializeException {
		if (logger == null) {
			throw new IllegalArgumentException("logger is null");
		}
		String res = getProperty(properties, key);
		// Blank values such as "  " count as missing and raise the same error as an absent key.
		if (StringUtils.isNotBlank(res)) {
			return res;
		}
		String message = Logging.logErrorForMissingValue(logger, key);
		throw new InitializeException(message);
	}

	/**
	 * Returns the string associated with the property specified by {@code key}. If the option is not found, or it is empty, a
	 * message is logged using the passed logger and the defaultValue is returned.
	 * <p>
	 * In comparison to {@code getStringResourceWithLoggingAndDefault} this does not check that the property value is also
	 * stored in an external file.
	 *
	 * @param logger
	 * 		the logger to use for logging, must not be {@code null}.
	 * @param properties
	 * 		the properties to search for the key
	 * @param key
	 * 		the key of the property to be returned
	 * @param defaultValue
	 * 		the defaultValue to be returned when the string cannot be found
	 * @return the string associated with the key found in <code>properties<code/>, or <code>defaultValue<code/> if the value is
	 *         not found
	 */
	@Deprecated
	public static String getStringPropertyWithLoggingAndDefault(ELogger logger, Properties properties, String key,
			String defaultValue, boolean logWarnOnDefault) {
		if (logger == null) {
			throw new IllegalArgumentException("logger is null");
		}
		String res = getProperty(properties, key);
		// Blank or missing values fall back to defaultValue, returned as given without [FILE] or
		// [SCRAMBLED] handling.
		if (StringUtils.isNotBlank(res)) {
			return res;
		}
		Logging.logInfoForMissingValueWithDefault(logger, logWarnOnDefault, key, defaultValue);
		return defaultValue;
	}

	/**
	 * Returns the string associated with the property specified by <code>key</code>. In comparison to
	 * <code>getProperty</code> this additionally logs an error if the property is not found, or it is empty. Furthermore the
	 * property is checked for content that is stored in external files. The constant string {@code [FILE]} is used in this
	 * case:
	 * <p>
	 * To get property from an external file, the property value has to be {@code [FILE]xxx.txt} e.g. {@code
	 * password=[FILE]password.txt} this means here, that content will be read from file {@code password.txt}.
	 * <p>
	 * Content of property can be also stored in an encrypted form. This is done by prefixing the property value with the
	 * constant string {@literal [SCRAMBLED]}, as in {@code xxx=[SCRAMBLED]xxxxxxxx}. In this case the string will be
	 * decrypted before returning it.
	 *
	 * @param logger
	 * 		the logger to use for logging, must not be {@code null}.
	 * @param properties
	 * 		the properties to search for the key
	 * @param key
	 * 		the key of the property to be returned
	 * @return the string associated with the key found in <code>properties</code>
	 * @throws InitializeException
	 * 		if the value cannot be found, or is empty.
	 */
	@Deprecated
	public static String getStringResourceWithLogging(ELogger logger, Properties properties, String key)
			throws InitializeException {
		if (logger == null) {
			throw new IllegalArgumentException("logger is null");
		}
		String res = getProperty(properties, key);
		// Blank or missing values are an error here; there is no default.
		if (StringUtils.isBlank(res)) {
			String message = Logging.logErrorForMissingValue(logger, key);
			throw new InitializeException(message);
		}
		// Check if the resource is/should be stored in a file (value starts with "[FILE]")
		if (PropertyExternalFileUtils.isStringInExternalFile(res)) {
			// The path after "[FILE]" is trimmed, so "[FILE] pw.txt " reads pw.txt, relative to
			// the working directory; the file content is trimmed too.
			File f = new File(StringUtils.substringAfter(res, "[FILE]").trim());
			try {
				return FileUtils.readFileToString(f, StandardCharsets.UTF_8).trim();
			} catch (IOException e) {
				// Unlike resolveExtendedSyntax, an unreadable file is fatal here rather than
				// falling back.
				throw new InitializeException("Could not read string from file: " + f.getAbsolutePath(),
						e);
			}
		}
		// Check if the password is scrambled (value starts with "[SCRAMBLED]"
		if (PropertyExternalFileUtils.isScrambledString(res)) {
			// Checked after the [FILE] case, so content read from a file is never unscrambled.
			return PropertyExternalFileUtils.unscrambleString(res);
		}
		//  None of the 2 special cases -> just use the plain value
		return res;
	}

	/**
	 * Returns the string associated with the property specified by <code>key</code>. If the option is not found, or it is
	 * empty, a message is logged using the passed logger and the <code>defaultValue</code> is returned. Furthermore the
	 * property is checked for content that is stored in external files. The constant String {@code [FILE]} is used in this
	 * case:
	 * <p>
	 * To get property from an external file, the property value has to be {@code [FILE]xxx.txt} e.g. {@code
	 * password=[FILE]password.txt} this means here that content will be read from file {@code password.txt}
	 * <p>
	 * Content of property can also be stored in an encrypted form. This is done by prefixing the property value with the
	 * constant string {@literal [SCRAMBLED]}, as in {@code xxx=[SCRAMBLED]xxxxxxxx}. In this case the string will be
	 * decrypted before returning it.
	 *
	 * @param logger
	 * 		Logger to use for error logging
	 * @param properties
	 * 		Properties to look at
	 * @param key
	 * 		Key of the property to read
	 * @param defaultValue
	 * 		Value to return if property is null or empty
	 * @return The value found or default value
	 * @throws InitializeException
	 * 		when the string resource cannot be retrieved
	 */
	@Deprecated
	public static String getStringResourceWithLoggingAndDefault(ELogger logger, Properties properties, String key,
			String defaultValue,
			boolean logWarnOnDefault)
			throws InitializeException {
		if (logger == null) {
			throw new IllegalArgumentException("logger is null");
		}
		String res = getProperty(properties, key);
		if (StringUtils.isBlank(res)) {
			Logging.logInfoForMissingValueWithDefault(logger, logWarnOnDefault, key, defaultValue);
			// The default also goes through resolveExtendedSyntax below, so a default may itself
			// be a [FILE] or [SCRAMBLED] value.
			res = defaultValue;
		}
		return resolveExtendedSyntax(logger, key, defaultValue, logWarnOnDefault, res);
	}

	/**
	 * Returns the string associated with the property specified by <code>key</code>. If the option is not found, or it is
	 * empty, a message is logged using the passed logger and the <code>defaultValue</code> is returned.
	 *
	 * @param logger
	 * 		the logger to use for logging, must not be {@code null}.
	 * @param properties
	 * 		the properties to search for the key
	 * @param key
	 * 		the key of the property to be returned
	 * @param defaultValue
	 * 		the defaultValue to be returned when the old cannot be found
	 * @return the string associated with the key found in <code>properties<code/>, or <code>defaultValue<code/> if the value is
	 *         not found
	 */
	@Deprecated
	public static String getStringPropertyWithLoggingAndDefault(ELogger logger, Properties properties, String key,
			String defaultValue) {
		return getStringPropertyWithLoggingAndDefault(logger, properties, key, defaultValue, true);
	}

	/**
	 * Returns the integer associated with the property specified by <code>key</code>. If the option is not found, or it is
	 * empty, or cannot be parsed as an int, or if it is out of range (min <= value <= max), a message is logged using the
	 * passed logger and the <code>defaultValue</code> is returned.
	 *
	 * @param logger
	 * 		the logger to use for logging, must not be {@code null}.
	 * @param properties
	 * 		the properties to search for the key
	 * @param key
	 * 		the key of the property to be returned
	 * @param defaultValue
	 * 		the defaultValue to be returned when the old cannot be found
	 * @param minAllowed
	 * 		the minimum value allowed for the integer to be parsed
	 * @param maxAllowed
	 * 		the maximum value allowed for the integer to be parsed
	 * @param logWarnOnDefault
	 * 		log a warning if the default value is set instead
	 * @return the integer associated with the key found in <code>properties<code/>, or <code>defaultValue<code/> if either the
	 *         value is not found or is out of range
	 */
	@Deprecated
	public static Integer getIntPropertyWithLoggingAndDefault(ELogger logger, Properties properties, String key,
			Integer defaultValue,
			int minAllowed, int maxAllowed, boolean logWarnOnDefault) {
		if (logger == null) {
			throw new IllegalArgumentException("logger is null");
		}
		String res = getProperty(properties, key);
		// Only null or "" count as missing; whitespace such as " 5" reaches parseInt, fails and
		// yields the default as an invalid value.
		if (res == null || res.equals("")) {
			Logging.logInfoForMissingValueWithDefault(logger, logWarnOnDefault, key, defaultValue);
			return defaultValue;
		}
		try {
			int val = Integer.parseInt(res);
			// Both bounds are inclusive: with min 1 and max 10, "10" is accepted while "0" or "11"
			// gives the default.
			if (val < minAllowed || val > maxAllowed) {
				Logging.logInfoForInvalidValueWithDefault(logger, logWarnOnDefault, key, val, defaultValue);
				return defaultValue;
			}
			return val;
		} catch (NumberFormatException e) {
			Logging.logInfoForInvalidValueWithDefault(logger, logWarnOnDefault, key, res, defaultValue);
			return defaultValue;
		}
	}

	/**
	 * Checks whether the given property value points to a file. If so, it treats the contents of the file as the resource and
	 * returns it. If the property value is not a file link this returns the property value as-is.
	 * <p>
	 * A property that references a file should look like {@code resourceKey=[FILE]path/to/file.txt}.
	 *
	 * @param logger
	 * 		the logger to use for logging if any values cannot be found
	 * @param configKey
	 * 		the configuration key that identifies the resource, used for logging
	 * @param defaultValue
	 * 		the value to fall back to in case of problems
	 * @param logWarnOnDefault
	 * 		whether problems should be logged
	 * @param configValue
	 * 		the value of the configuration key, this can be either the resource itself or a reference to it
	 * @return the resource value as referenced by the configuration key
	 * @throws InitializeException
	 * 		if there is a problem retrieving the resource (normally never)
	 */
	public static String resolveExtendedSyntax(ELogger logger, String configKey, String defaultValue,
			boolean logWarnOnDefault, String configValue) throws InitializeException {
		// Same file rule as getStringResourceWithLogging, but empty content or a read error
		// returns defaultValue instead of throwing.
		if (PropertyExternalFileUtils.isStringInExternalFile(configValue)) {
			File f = new File(
					StringUtils.substringAfter(configValue, "[FILE]").trim());
			try {
				String valueFromFile = FileUtils.readFileToString(f, "UTF-8").trim();
				if (StringUtils.isNotEmpty(valueFromFile)) {
					return valueFromFile;
				}
				Logging.logInfoForMissingValueWithDefault(logger, logWarnOnDefault, configKey, defaultValue);
				return defaultValue;
			} catch (IOException e) {
				Logging.logInfoForFileErrorWithDefault(logger, logWarnOnDefault, f, defaultValue);
				return defaultValue;
			}
		}
		// Check if the password is scrambled (value starts with "[SCRAMBLED]"
		if (PropertyExternalFileUtils.isScrambledString(configValue)) {
			// A scrambled value is only recognised when it is not a [FILE] reference.
			return PropertyExternalFileUtils.unscrambleString(configValue);
		}
		return configValue;
	}

	/**
	 * Same as {@link #loadFromClasspath(Class, String)} but without specifying a source class.
	 */
	public static Properties loadFromClasspath(String filename)
			throws IOException {
		// A null class selects the system class loader.
		return loadFromClasspath(null, filename);
	}

	/**
	 * Loads a properties file from the classpath.
	 *
	 * @throws IOException
	 * 		If an I/O error occurred
	 * @param filename
	 * 		the name of the file to load the properties from.
	 * @return the loaded properties.
	 * @param clazz
	 * 		the class from which getResourceAsStream() is called. If {@code null}, ClassLoader.getSystemResourceAsStream() is
	 * 		used.
	 */
	public static Properties loadFromClasspath(Class<?> clazz, String filename) throws IOException {
		if (filename == null) {
			throw new IllegalArgumentException("filename null");
		}

		// Order matters: includes are merged first, then variables resolved over the merged set,
		// then values trimmed, so included properties can supply variables for the base file.
		try (InputStream is = getInputStreamFromFile(clazz, filename)) {
			Properties properties = new Properties();
			properties.load(is);

			int includes = getIncludesFromClassPath(clazz, properties);
			// The count covers include keys of this file only; nested files are checked in their
			// own recursive load, and all includes have already been read when this runs.
			if (includes >= MAX_INCLUDES) {
				LOG.fatal(LogTypes.CONFIGURATION_ERROR,
						"Deep recursion detected while loading properties. Max iterations reached: " + includes);
				throw new IllegalStateException(
						"Deep recursion detected while loading properties. Max iterations reached: " + includes);
			}
			Properties res = resolvePropertyVariables(properties);
			return trimPropertyValues(res);
		}
	}

	private static InputStream getInputStreamFromFile(@Nullable Class<?> clazz, String filename)
			throws IOException {
		InputStream is;
		// With a class, a leading "/" is added so the name is looked up from the classpath root
		// rather than the class's package, e.g. "a.properties" becomes "/a.properties".
		if (clazz == null) {
			is = ClassLoader.getSystemResourceAsStream(filename);
		} else {
			is = clazz.getResourceAsStream(filename.startsWith("/") ? filename : "/" + filename);
		}

		// Both lookups return null for a missing resource; turning that into IOException lets
		// callers treat it like a missing file.
		if (is == null) {
			throw new IOException("property file not found: " + filename);
		}

		return is;
	}

	/**
	 * Loads a properties file from the specified file.
	 *
	 * @param filename
	 * 		the file to load the properties from
	 * @return the loaded properties
	 * @throws IOException
	 * 		if an I/O error occurred
	 */
	public static Properties loadFromFile(String filename) throws IOException {
		Objects.requireNonNull(filename, "filename null");

		// A relative filename is resolved against the working directory; this file's directory is
		// the base for its relative includes.
		File file = new File(filename);
		try (InputStream in = Files.newInputStream(file.toPath())) {
			Properties properties = new Properties();
			properties.load(in);

			int includes = getIncludesFromFile(file, properties);
			if (includes >= MAX_INCLUDES) {
				LOG.fatal(LogTypes.CONFIGURATION_ERROR,
						"Deep recursion detected while loading properties. Max iterations reached: " + includes);
				throw new IllegalStateException(
						"Deep recursion detected while loading properties. Max iterations reached: " + includes);
			}
			Properties res = resolvePropertyVariables(properties);
			return trimPropertyValues(res);
		}
	}

	/**
	 * Resolves property variables in properties oriented on the technique of the Apache commons <code>ConfigurationUtils</code>
	 * <code>interpolate()</code>. For each property a variable value is searched from <code> System.getProperty() </code>
	 * system properties as well as other properties defined in <code>props</code>. The
	 * properties of a given PropertyCollection are iterated over and all the values where a Variable reference
	 * ``<code>${variable_name}</code>'' can be resolved are replaced.
	 * <p>
	 * Note that the replacement of the variable names stops if a configuration cycle is detected, i.e. if a property refers to a
	 * variable, which again refers to this variable.
	 *
	 * @param props
	 * 		the properties in which the replacement is done, set to <code>null</code> is ignored and <code>null</code>
	 * 		returned
	 * @return the input Properties with variables resolved
	 */
	@Deprecated
	static Properties resolvePropertyVariables(Properties props) {
		if (props == null) {
			return null;
		}

		// Starts at 1 so the loop runs at least once; it repeats until a full pass makes no
		// replacement.
		int replacements = 1;
		Properties resolvedProperties = new Properties();
		resolvedProperties.putAll(props);

		while (replacements > 0) {
			replacements = 0;
			List<Object> keys = new ArrayList<>();
			// Keys come from the input, so the iterated key set never changes while values are
			// updated in the copy.
			keys.addAll(props.keySet());

			// iterate over all properties and check for variables
			for (Object keyObject : keys) {
				String key = (String) keyObject;
				String value = (String) resolvedProperties.get(key);
				// Only the first "${...}" per value is handled per pass; with a=x and b=${a}/${a},
				// the first pass gives b=x/${a} and the next gives x/x.
				String variableExpr = StringUtils.substringBetween(value, "${", "}");

				// A value naming its own key is skipped so "k=${k}" stays literal instead of being
				// looked up.
				if (variableExpr == null || Strings.CS.equals(key, variableExpr)) {
					// no expression found or '${key}' case
					continue;
				}

				String variableValue = resolveVariable(variableExpr, resolvedProperties);
				// An unknown variable (null) or a replacement equal to the current value leaves
				// the value as it is and counts no replacement.
				if (variableValue != null && !variableValue.equals(value)) {
					resolvedProperties.put(key,
							Strings.CS.replaceOnce(value, "${" + variableExpr + "}",
									variableValue));
					replacements++;
				}
			}
		}

		return resolvedProperties;
	}

	/**
	 * Resolves a variable with the name specified in the argument <code>key</code> first looking in the Properties
	 * <code>props</code> and if not found looking in the system properties.
	 *
	 * @param key
	 * 		the name of the variable to be resolved
	 * @param props
	 * 		the properties to be searched for the variable value
	 * @return the value of the variable, or <code>null</code> if no value found for this key
	 */
	@Deprecated
	private static String resolveVariable(String key, Properties props) {
		// Entries in props win over system properties of the same name.
		Object referencedValue = props.get(key);
		if (referencedValue == null) {
			referencedValue = System.getProperty(key);
		}
		// Non-string entries would fail this cast; properties loaded from a stream hold only
		// strings.
		return (String) referencedValue;
	}

	@Deprecated
	static Properties trimPropertyValues(Properties properties) {
		if (properties == null) {
			return null;
		}

		// Trimming runs after variable resolution, so only the ends of the final value are
		// trimmed; with a="x " and b=${a}y, b stays "x y".
		Properties res = new Properties();

		for (Map.Entry<Object, Object> e : properties.entrySet()) {
			Object key = e.getKey();
			String value = (String) e.getValue();
			res.put(key, StringUtils.trim(value));
		}

		return res;
	}

	@SuppressWarnings("SortedCollectionWithNonComparableKeys")
	@Deprecated
	private static int getIncludesFromClassPath(Class<?> clazz, Properties properties) throws IOException {
		// Removing through the key-set iterator removes the entry from properties, so include keys
		// never appear in the result.
		Iterator<Object> keyIter = properties.keySet().iterator();
		// TreeMap orders includes by key string, so "include.10" loads before "include.2"; later
		// includes overwrite earlier ones, and all included values overwrite the including file's
		// own.
		SortedMap<String, String> files = new TreeMap<>();
		int includes = 0;
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			if (key != null && key.startsWith(INCLUDE_PREFIX)) {
				// Include paths are resolved against this file's properties and system properties
				// before the main variable pass runs.
				String file = resolveAllVariablesOnce(properties.getProperty(key), properties);
				LOG.debug("Found configuration file include: " + key + " = " + file);
				keyIter.remove();
				files.put(key, file);
				includes++;
			}
		}
		for (Map.Entry<String, String> entry : files.entrySet()) {
			String path = entry.getValue();
			// From the classpath loader only "file:" goes to the filesystem; everything else,
			// including paths without a scheme, is read from the classpath.
			if (Config.isExplicitFilesystemPath(path)) {
				try {
					// This load recurses and counts its own includes.
					Properties p = loadFromFile(Config.removeSchemePrefix(path));
					properties.putAll(p);
				} catch (IOException e) {
					// a missing/unreadable config is a fatal error
					throw new IOException("Cannot load included config file from filesystem: " + e.getMessage());
				}
			} else {
				try {
					Properties p = loadFromClasspath(clazz, Config.removeSchemePrefix(path));
					properties.putAll(p);
				} catch (IOException e) {
					// a missing/unreadable config is a fatal error
					throw new IOException("Cannot load included config file from classpath: " + e.getMessage());
				}
			}
		}
		return includes;
	}

	@SuppressWarnings("SortedCollectionWithNonComparableKeys")
	@Deprecated
	private static int getIncludesFromFile(File baseConfigFile, Properties properties) throws IOException {
		Iterator<Object> keyIter = properties.keySet().iterator();
		SortedMap<String, String> files = new TreeMap<>();
		int includes = 0;
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			if (key != null && key.startsWith(INCLUDE_PREFIX)) {
				String file = resolveAllVariablesOnce(properties.getProperty(key), properties);
				LOG.debug("getIncludesFromFile() - found configuration file include: " + key + " = " + file);
				keyIter.remove();
				files.put(key, file);
				includes++;
			}
		}
		for (Map.Entry<String, String> entry : files.entrySet()) {
			String path = entry.getValue();
			// From a file only "classpath:" goes to the classpath; anything else, with or without
			// "file:", is a file.
			if (Config.isExplicitClassloaderPath(path)) {
				try {
					// Classpath includes reached from files use the system class loader.
					Properties p = loadFromClasspath(Config.removeSchemePrefix(path));
					properties.putAll(p);
				} catch (IOException e) {
					// a missing/unreadable config is a fatal error
					throw new IOException("Cannot load included config file from classpath: " + e.getMessage());
				}
			} else {
				File file = new File(Config.removeSchemePrefix(path));
				Properties p;
				try {
					if (file.isAbsolute()) {
						p = loadFromFile(file.getAbsolutePath());
					} else {
						// Relative include paths resolve against the including file's directory,
						// not the working directory.
						p = loadFromFile(new File(baseConfigFile.getParentFile(), Config.removeSchemePrefix(path))
								.getAbsolutePath());
					}
				} catch (IOException e) {
					// a missing/unreadable config is a fatal error
					throw new IOException("Cannot load included config file from file: " + e.getMessage());
				}
				properties.putAll(p);
			}
		}
		return includes;
	}

	@Deprecated
	private static String resolveAllVariablesOnce(String value, Properties props) {
		// Unlike resolvePropertyVariables, all "${...}" expressions are handled in one call; an
		// unknown variable gets a null replacement, which replaceEachRepeatedly skips, leaving the
		// expression literal.
		String[] variableExpressions = StringUtils.substringsBetween(value, "${", "}");
		if (variableExpressions == null) {
			return value;
		}
		String[] variableValues = new String[variableExpressions.length];
		for (int i = 0; i < variableExpressions.length; i++) {
			variableValues[i] = resolveVariable(variableExpressions[i], props);
			variableExpressions[i] = "${" + variableExpressions[i] + "}";
		}
		// Output is rescanned, so a substituted value that contains a listed "${...}" is replaced
		// again.
		return StringUtils.replaceEachRepeatedly(value, variableExpressions, variableValues);
	}

	/**
	 * Utility method that reads from the file when it starts with "file:". When it starts with "classpath:", the resource is
	 * read from the classpath. It is good practice (but not enforced) to give a URI scheme to a
	 * file, to distinguish between file and classpath. If no scheme is specified, it defaults to file.
	 *
	 * @param file
	 * 		if it starts with "classpath:", the resource is read from the classpath. Otherwise, read from file.
	 */
	public static InputStream getInputStream(String file) throws IOException {
		// The scheme test below uses the original string, since bareFile has already lost its
		// prefix.
		String bareFile = Config.removeSchemePrefix(file);
		if (Config.isExplicitClassloaderPath(file)) {
			// Classpath names are made absolute from the root, as in getInputStreamFromFile.
			String resourceName = bareFile.startsWith("/") ? bareFile : "/" + bareFile;
			InputStream is = PropertiesFileHelper.class.getResourceAsStream(resourceName);
			if (is == null) {
				throw new FileNotFoundException("File " + bareFile + " not found on class path");
			}
			return is;
		}
		// Any other value, with "file:" or no scheme, is a filesystem path; relative ones resolve
		// against the working directory.
		return Files.newInputStream(Path.of(bareFile));
	}

}
