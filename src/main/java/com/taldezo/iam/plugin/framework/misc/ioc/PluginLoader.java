package com.taldezo.iam.plugin.framework.misc.ioc;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationProcessor;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.validation.PluginConfigurationValidator;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyProcessor;
import com.taldezo.iam.plugin.impl.PluginDisplayNameReader;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang3.ClassUtils;

/**
 * The {@code PluginLoader} loads configurable plugin instances.
 */
public final class PluginLoader {

	private static final ELogger LOG = ELoggerFactory.getLogger(PluginLoader.class);

	/**
	 * Shared by all loaders and kept for the JVM lifetime. Failures are cached too, so a class
	 * that failed to load keeps failing under that name.
	 */
	private static final Map<String, Result<Class<?>, InitializeException>> CLASS_CACHE = new ConcurrentHashMap<>();

	/**
	 * Returns a new instance on each call; a loader holds no state of its own, only the static
	 * class cache is shared.
	 */
	public static PluginLoader get() {
		return new PluginLoader();
	}

	private PluginLoader() {
	}

	// ------------- creation methods --------------------------------------------------------

	/**
	 * Loads a plugin instance for the passed {@link PluginConfiguration} using the common configuration environment and the default
	 * configuration context.
	 *
	 * @param pluginConfiguration  the configuration for the Airlock IAM plugin
	 * @return the loaded plugin instance
	 * @throws InitializeException if plugin initialization fails for any reason
	 */
	public Object loadPlugin(PluginConfiguration pluginConfiguration) throws InitializeException {
		return loadPlugin(pluginConfiguration, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext());
	}

	/**
	 * Loads a plugin instance for the passed {@link PluginConfiguration}: the configuration is validated, the plugin class is
	 * instantiated and its annotated variables and properties are configured.
	 *
	 * @param pluginConfiguration  the configuration for the Airlock IAM plugin
	 * @param env                  the configuration environment
	 * @param configurationContext the configuration context to be used (nonnull)
	 * @return the loaded plugin instance
	 * @throws InitializeException if plugin initialization fails for any reason
	 */
	public Object loadPlugin(PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext configurationContext)
		throws InitializeException {
		Objects.requireNonNull(pluginConfiguration, "Cannot load plugin with plugin configuration being null.");
		Objects.requireNonNull(configurationContext, "Cannot load plugin with configuration context being null.");

		// Validate the plugin configuration
		PluginConfigurationValidator validator = new PluginConfigurationValidator(pluginConfiguration, env, configurationContext);
		// The relative root "." resolves against the working directory of the running VM.
		ValidationEnvironment validationEnv = ValidationEnvironment.builder().environment(Environment.CURRENT_VM).rootDir(Path.of( "." )).build();
		// Runs before instantiation, so an invalid configuration never constructs or configures a
		// plugin object.
		validator.validate(validationEnv); // validations will throw, no buffering here

		Class<?> pluginClass = pluginConfiguration.getPluginClass();
		// Checked after validation, so a configuration error is reported before a missing @Plugin
		// annotation.
		if ( !isMedusaPlugin(pluginClass) ) {
			throw new InitializeException(
				"The type \"" + pluginClass.getName() + "\" is not an Airlock IAM plugin. It has no \"" + Plugin.class.getName() + "\" annotation.");
		}

		Object plugin = createInstance(pluginClass);

		ConfigurationProcessor cp = new ConfigurationProcessor(pluginConfiguration, env, configurationContext);
		cp.applyConfiguration(plugin, true);

		return plugin;
	}

	/**
	 * Calls the deactivation methods of the given plugin instance.
	 */
	private static void callDeactivateLifecycleMethodOnUnloading(final Object object) {
		if ( object == null ) {
			return;
		}

		List<Method> methods;
		try {
			// all methods annotated as deactivation methods:
			methods = PluginClassCache.collectAllAnnotatedMethods(object.getClass(), BeforePluginDeactivation.class, PluginClassCache.MethodOrder.SUBCLASS_FIRST);
		} catch ( final PluginClassLoadingException e ) {
			// A class whose methods cannot be collected is skipped without running any
			// deactivation method.
			LOG.warn(LogTypes.PLUGIN_INFO, "Error loading plugin class in order to invoke deactivation methods: " + object.getClass().getCanonicalName(), e);
			return;
		}

		// Each method runs in its own try block, so a failure is only logged and the remaining
		// methods still run; subclass methods come first.
		for ( final Method m : methods ) {
			try {
				m.invoke(object);
			} catch ( final Throwable e ) {
				LOG.warn(LogTypes.PLUGIN_INFO, "Error invoking deactivation method \"" + object.getClass().getCanonicalName() + "." + m.getName() + "\": " + e.getMessage(), e);
			}
		}

	}

	/**
	 * Unloads depth-first: sub-plugins held in property fields are unloaded before the parent's
	 * own deactivation methods run. A null plugin is ignored.
	 */
	public static void unloadPluginTree(final Object plugin) {
		if ( plugin == null ) {
			return;
		}
		try {
			for ( final Field field : PluginClassCache.collectAllFields(plugin.getClass()) ) {
				// Needed to read private fields through reflection.
				field.setAccessible(true);
				// process properties group
				try {
					final PropertyProcessor<?> pp = FieldProcessors.getPropertyProcessorForField(field);
					if ( pp != null ) {
						for ( final Object subplugin : pp.getPluginsFromField(plugin, field) ) {
							unloadPluginTree(subplugin);
						}
					}
				} catch ( PropertyAnnotationException e ) {
					// IGNORED: field is not annotated
				}
			}
		} catch ( final PluginClassLoadingException e ) {
			// ignore
		}

		// Runs even when field scanning failed, so the plugin itself is still deactivated.
		callDeactivateLifecycleMethodOnUnloading(plugin);
	}

	private Object createInstance(Class<?> pluginClass) throws InitializeException {
		try {
			// Requires a public no-argument constructor. An exception thrown by the constructor
			// arrives wrapped in InvocationTargetException, and a failing static initializer as
			// ExceptionInInitializerError.
			return pluginClass.getConstructor().newInstance();
		} catch ( ReflectiveOperationException | ExceptionInInitializerError e ) {
			throw new InitializeException("Cannot create instance of type \"" + pluginClass.getName() + "\": " + e.getMessage(), e);
		}
	}

	// ------------- query methods --------------------------------------------------------

	public static boolean isMedusaPlugin(Class<?> pluginClass) {
		return getPluginAnnotation(pluginClass) != null;
	}

	public static Class<?> loadClass(String className) throws InitializeException {
		// The cached exception instance itself is rethrown on every later call for the same name.
		return CLASS_CACHE.computeIfAbsent(className, PluginLoader::loadClassResult)
			.orElseThrow(Function.identity());
	}

	private static Result<Class<?>, InitializeException> loadClassResult(String className) {
		try {
			// ClassUtils.getClass also accepts primitive and array type names, unlike
			// Class.forName.
			return Result.result(ClassUtils.getClass(className));
		} catch ( ClassNotFoundException | LinkageError e ) {
			// wrap the exception to provide the class name
			return Result.failure(new PluginClassLoadingException(className, e));
		} catch ( Exception e ) {
			// ClassNotFoundException and LinkageError, such as NoClassDefFoundError, become
			// PluginClassLoadingException; any other exception becomes a plain
			// InitializeException.
			return Result.failure(new InitializeException("Class could not be loaded: " + className, e));
		}
	}

	private static Plugin getPluginAnnotation(Class<?> pluginClass) {
		// A null class is rejected with NullPointerException by every public query that reaches
		// here.
		Objects.requireNonNull(pluginClass, "pluginClass null");
		return pluginClass.getAnnotation(Plugin.class);
	}

	public static String getPluginDescription(Class<?> pluginClass) {
		Plugin pluginAnnotation = getPluginAnnotation(pluginClass);
		if ( pluginAnnotation == null ) {
			// Throws on a class without @Plugin, whereas isMedusaPlugin reports the same case as
			// false.
			throw new IllegalArgumentException("Passed object is not an Airlock IAM plugin (missing " + Plugin.class.getName() + " annotation).");
		}
		return pluginAnnotation.description();
	}

	/** see {@link #getDisplayName(Class)} */
	public static String getDisplayName(Object plugin) {
		return getDisplayName(plugin.getClass());
	}

	/**
	 * Gets the display name to be used for this plugin.
	 *
	 * @param pluginClass the plugin class
	 * @return the display name
	 */
	public static String getDisplayName(Class<?> pluginClass) {
		return PluginDisplayNameReader.readDisplayName(pluginClass);
	}

}
