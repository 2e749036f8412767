/*
 * Checks a plugin configuration and writes its property values into the fields of a plugin
 * instance. The constructor requires non-null configuration, environment and context, and fails
 * with ConfigurationException unless the resolved plugin class exists and is recognised as a
 * plugin. applyConfiguration runs the before-config lifecycle methods unless the plugin is new,
 * then lets the field processor of each property field apply the value, and rejects property names
 * repeated across the class hierarchy. It ends by running the after-config lifecycle methods.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforeConfigActivation;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Convenience class for processing all of the @Property objects in a plugin class.
 */
public class ConfigurationProcessor {

	private final PluginConfiguration pluginConfiguration;
	private final ConfigurationEnvironment environment;
	private final ConfigurationContext configurationContext;
	private final Class<?> pluginClass;

	public ConfigurationProcessor(PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext configurationContext) throws InitializeException {
		// These checks run before any field is assigned, so a null argument fails with
		// NullPointerException carrying the given message, not with ConfigurationException.
		Objects.requireNonNull(env, "For config validation an environment must be given, null is not possible.");
		Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
		Objects.requireNonNull(configurationContext, "configurationContext null");

		this.pluginConfiguration = pluginConfiguration;
		this.environment = env;
		this.configurationContext = configurationContext;
		this.pluginClass = this.pluginConfiguration.getPluginClass();

		if (pluginClass == null) {
			throw new ConfigurationException(pluginConfiguration, env, configurationContext, "Plugin configuration does not define a plugin class (not even in parent hierarchy).");
		}
		// Rejects classes that PluginLoader does not accept, and the message names the Plugin
		// annotation as the missing marker.
		if (!PluginLoader.isMedusaPlugin(pluginClass)) {
			throw new ConfigurationException(pluginConfiguration, env, configurationContext, "The type \""
					 + this.pluginConfiguration.getPluginClassName() + "\" is not an Airlock IAM plugin. It has no \""
					 + Plugin.class.getName() + "\" annotation.");
		}
	}
	/**
	 * Applies the configuration to the fields of the plugin.
	 * 
	 * @param isNewPlugin true to skip the before-config lifecycle methods
	 */
	public void applyConfiguration(Object plugin, boolean isNewPlugin) throws InitializeException {
		// tracks the property names to detect duplicates in the class hierarchy
        Set<String> propertyNames = Sets.newHashSet();

		// The before-config hooks run before any field is written, so they still see the field
		// values from the previous configuration.
		if (!isNewPlugin) {
			callBeforeConfigLifecycleMethod(plugin);
		}

        Collection<Field> fields;
        try {
            // Fields are collected from the runtime class of the instance, and a class loading
            // failure is turned into a ConfigurationException.
            fields = PluginClassCache.collectAllFields(plugin.getClass());
        } catch (PluginClassLoadingException e) {
            throw new ConfigurationException(pluginConfiguration, environment, configurationContext,
                    "Could not load required plugin class: ", e);
        }

        for (Field field : fields) {
            // Every field is made accessible, even one without a processor, so that processors can
            // write private fields.
            field.setAccessible(true);
            try {
                FieldProcessor fieldProcessor = FieldProcessors.getFieldProcessorForField(field);
                // A null processor means the field is not a configuration property, and it is
                // skipped.
                if (fieldProcessor != null) {
					fieldProcessor.applyConfiguration(plugin, field, pluginConfiguration, environment, configurationContext);
					// The name is recorded only after the value has been applied, so the duplicate
					// field has already been written when the PropertyConstraintViolationException
					// is thrown.
					if (!propertyNames.add(field.getName())) {
						//it always comes from a super class, as otherwise the JDK prevents it
						throw new PropertyConstraintViolationException(field.getName(), pluginConfiguration, environment, configurationContext, "Error in plugin implementation" + pluginClass.getName() + "->" + field.getName() + " is not a unique name. The property name is already used by the super plugin: " + field.getDeclaringClass());
					}
                }
            } catch (PropertyAnnotationException ex) {
                // Only PropertyAnnotationException is wrapped here, and other exceptions from the
                // processors propagate unchanged.
                throw new ConfigurationException(pluginConfiguration, environment, configurationContext, "Error in the Plugin class: wrong property annotations.", ex);
            }
		}
		// After-config hooks run for new plugins as well, and only once every field has been
		// applied without error.
		callAfterConfigLifecycleMethod(plugin);
	}

	/**
	 * Calls all methods with the @BeforeConfigActivation annotation, declared in the complete class hierarchy. Methods of subclasses are called first.
	 */
	private void callBeforeConfigLifecycleMethod(Object plugin) throws InitializeException {
		callLifeCycleMethod(plugin, BeforeConfigActivation.class, PluginClassCache.MethodOrder.SUBCLASS_FIRST);
	}

	/**
	 * Calls all methods with the @AfterConfigActivation annotation, declared in the complete class hierarchy. Methods of superclasses are called first.
	 */
	private void callAfterConfigLifecycleMethod(Object plugin) throws InitializeException {
		callLifeCycleMethod(plugin, AfterConfigActivation.class, PluginClassCache.MethodOrder.SUPERCLASS_FIRST);
	}

	/**
	 * Finds the methods annotated with the given lifecycle annotation and calls them in the given order.
	 */
	private void callLifeCycleMethod(Object plugin, Class<? extends Annotation> lifeCycleAnnotationClass, PluginClassCache.MethodOrder order) throws InitializeException {
		List<Method> methods;
		try {
			methods = PluginClassCache.collectAllAnnotatedMethods(plugin.getClass(), lifeCycleAnnotationClass, order);
		} catch (PluginClassLoadingException ex) {
			throw new ConfigurationException(pluginConfiguration, environment, configurationContext, "Cannot invoke configuration life cycle method for plugin class \"" + plugin.getClass().getName() + ": " + ex.getMessage(), ex);
		}

		// Hooks are invoked with no arguments in list order, and the first failure ends the loop,
		// so later hooks do not run.
		for (Method m : methods) {
			try {
				m.invoke(plugin);
			} catch (IllegalArgumentException | IllegalAccessException ex) {
				throw new ConfigurationException(pluginConfiguration, environment, configurationContext, "Cannot invoke configuration life cycle method \"" + plugin.getClass().getName() + "." + m.getName() + "\" annotated with @" + lifeCycleAnnotationClass.getSimpleName() + ": " + ex.getMessage(), ex);
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getCause();
				// A null cause falls back to the message of the InvocationTargetException itself.
				if (cause == null) {
					throw new ConfigurationException(pluginConfiguration, environment, configurationContext, "Lifecycle method \"" + plugin.getClass().getName() + "." + m.getName() + "\" annotated with @" + lifeCycleAnnotationClass.getSimpleName() + " threw exception: " + ex.getMessage(), ex);
				}
				if (cause instanceof InitializeException) {
					//we don't wrap the exceptions from the plugin code
					throw (InitializeException) cause;
				}
				// Any other cause, including unchecked exceptions and errors, is wrapped. For
				// example, a RuntimeException from an @AfterConfigActivation method init on class
				// X gives "Lifecycle method "X.init" annotated with @AfterConfigActivation threw
				// exception: " followed by its message.
				throw new ConfigurationException(pluginConfiguration, environment, configurationContext, "Lifecycle method \"" + plugin.getClass().getName() + "." + m.getName() + "\" annotated with @" + lifeCycleAnnotationClass.getSimpleName() + " threw exception: " + cause.getMessage(), cause);
			}
		}
	}
}
