package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.impl.PropertyAnnotationConstants;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.collect.Streams;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Manages execution of static configuration validator methods annotated with {@link ConfigurationValidator}.
 *
 * <p>
 * Validator methods are expected to be static and to have parameters of:<br>
 * 1. {@link PluginConfiguration}: the full plugin configuration<br>
 * 2. {@link ConfigurationEnvironment}: the configuration environment which should be validated.<br>
 * 3. {@link ConfigurationContext}: context for the validation<br>
 * 4. {@link Environment}: the environment for which the configuration should be validated.<br>
 * </p>
 * Validators without the {@link ConfigurationEnvironment} parameter are only accepted for the common environment.
 *
 */
public final class StaticConfigurationValidators {

    private static final ELogger LOG = ELoggerFactory.getLogger(StaticConfigurationValidators.class);

    /**
     * The plugin configuration being validated.
     */
    private final PluginConfiguration pluginConfiguration;

    /**
     * The configuration environment
     */
    private final ConfigurationEnvironment environment;
    /**
     * The configuration context being validated.
     */
    private final ConfigurationContext configurationContext;

    /**
     * The plugin class of the plugin configuration.
     */
    private final Class<?> pluginClass;

    /**
     * Constructs a new {@link StaticConfigurationValidators} for the given configuration, context and plugin class.
     *
     * @param pluginConfiguration   The plugin configuration to be validated.
     * @param environment           The configuration environment to be validated
     * @param context               The configuration context to be validated.
     * @param pluginClass           The plugin class of the plugin configuration to be validated.
     */
    public StaticConfigurationValidators(@NonNull PluginConfiguration pluginConfiguration,
                                         @NonNull ConfigurationEnvironment environment,
                                         @NonNull ConfigurationContext context, Class<?> pluginClass) {
        this.pluginConfiguration = pluginConfiguration;
        this.environment = environment;
        this.configurationContext = context;
        this.pluginClass = pluginClass;
    }

    /**
     * Executes all configuration validators on the configuration of the specified environment on the given validation environment.
     *
     * @param validationEnvironment     Environment for which configurations shall be validated.
     * @param stopAtFirstException      If true, the validation will stop when a {@link ConfigurationException} is caught.
     * @param skipLocalValidations      If true, validators marked as local-only are skipped.
     * @return A list of all caught configuration exceptions, if stopAtFirstException is true, the list will either be empty or contain
     *      exactly one exception.
     */
    public List<ConfigurationException> invokeConfigurationValidators(Environment validationEnvironment, boolean stopAtFirstException, boolean skipLocalValidations) {
        // SUBCLASS_FIRST runs validators declared on the plugin class before those of its
        // superclasses. This order also decides which exception is reported when stopping at the
        // first.
        List<Method> methods;
        try {
            methods = PluginClassCache.collectAllAnnotatedMethods(pluginClass, ConfigurationValidator.class,
                    PluginClassCache.MethodOrder.SUBCLASS_FIRST);
        } catch (PluginClassLoadingException e) {
            // A class-loading failure is returned as a single exception instead of thrown,
            // whatever stopAtFirstException says.
            return Collections.singletonList(new ConfigurationException(pluginConfiguration, environment, configurationContext,
                    "Could not load configuration validation methods for plugin class " + pluginConfiguration.getPluginClassName(), e));
        }

        // The stream is lazy. With stopAtFirstException, findFirst stops invoking validators once
        // one of them yields an exception.
        Stream<ConfigurationException> exceptions = collectConfigurationValidatorExceptions(methods, validationEnvironment,
                skipLocalValidations);
        if (stopAtFirstException) {
            return exceptions
                    .findFirst()
                    .map(Collections::singletonList)
                    .orElse(Collections.emptyList());
        }
        return exceptions.collect(Collectors.toList());
    }

    private Stream<ConfigurationException> collectConfigurationValidatorExceptions(Collection<Method> validators,
                                                                                   Environment validationEnvironment,
                                                                                   boolean skipLocalValidations) {
        // When skipLocalValidations is set, localOnly validators are dropped before invocation.
        // getDeclaredAnnotation requires the annotation to be on the method itself.
        return validators.stream()
                .filter(validator -> !skipLocalValidations
                        || !validator.getDeclaredAnnotation(ConfigurationValidator.class).localOnly())
                .flatMap(
                        validator -> {
                            try {
                                // Returned and thrown exceptions are collected alike. A broken
                                // validator therefore does not prevent the others from running,
                                // unless stopAtFirstException is set.
                                return invokeConfigurationValidator(validator, validationEnvironment).stream();
                            } catch (ConfigurationException e) {
                                return Stream.of(e);
                            }
                        });
    }

    /**
     * Invokes a configuration validator method on the given plugin configuration.
     *
     * @param validator             Static configuration validator method, must have the signature: <code>void method(PluginConfiguration, ConfigurationEnvironment, ConfigurationContext, Environment);</code>
     * @param validationEnvironment Environment for which configurations shall be validated.
     * @return An optional {@link ConfigurationException} if something was wrong.
     * @throws ConfigurationException if the validator method could not be called or returned an unexpected exception.
     */
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
    public Optional<ConfigurationException> invokeConfigurationValidator(
            Method validator, Environment validationEnvironment)
            throws ConfigurationException {
        try {
            // Allows non-public validators to be invoked. If access cannot be granted, this is
            // reported as an access error below.
            validator.setAccessible(true);
            // Instance methods are rejected because invoke is called with a null receiver.
            if (!Modifier.isStatic(validator.getModifiers())) {
                throw configurationValidatorError(validator, "Validator method must be static", null);
            }
            // Legacy three-parameter validators have no ConfigurationEnvironment parameter. They
            // may only run for the common environment and are reported as errors for any other.
            if (hasConfigurationValidatorLegacySignature(validator)) {
                if (!environment.isCommonEnvironment()) {
                    throw configurationValidatorError(validator, "Validator validator is not ready for configuration " +
                            "environments. Please add a ConfigurationEnvironment parameter.", null);
                }
                validator.invoke(null, pluginConfiguration, configurationContext, validationEnvironment);
            } else {
                validator.invoke(null, pluginConfiguration, environment, configurationContext, validationEnvironment);
            }
        } catch (IllegalAccessException | InaccessibleObjectException e) {
            throw configurationValidatorError(validator, "Failed to access validator validator.", e);
        } catch (IllegalArgumentException e) {
            // invoke throws this when parameter count or types do not match, for example for a
            // two-parameter validator. The message lists the expected parameter types.
            String parameters = PropertyAnnotationConstants.VALIDATOR_METHOD_PARAMETERS.stream().map(Class::getName).collect(Collectors.joining(", "));
            throw configurationValidatorError(validator, "Invalid validator method signature, expected parameters \"" + parameters + "\"", e);
        } catch (InvocationTargetException e) {
            // A ConfigurationException thrown by a validator is the normal report of an invalid
            // configuration. It is returned rather than rethrown.
            if (e.getCause() instanceof ConfigurationException) {
                return Optional.of((ConfigurationException) e.getCause());
            }
            // Any other exception is logged at debug level with its stack trace and wrapped as a
            // validator error.
            LOG.debug("Unexpected exception thrown during configuration validation: " + e.getCause().getMessage(), e.getCause());
            throw configurationValidatorError(validator, "Unexpected exception thrown. Expected exception of type "
                    + ConfigurationException.class.getName() + " but got an exception of type "
                    + e.getCause().getClass().getName() + " with message: " + e.getCause().getMessage(), e.getCause());
        }
        return Optional.empty();
    }

    /**
     * Ties a validator problem to this configuration, environment and context, naming the method
     * and the annotation.
     */
    private ConfigurationException configurationValidatorError(Method method, String message, Throwable cause) {
        return new ConfigurationException(pluginConfiguration, environment, configurationContext,
                String.format("Error in configuration validator method \"%s\" (annotated with \"%s\"): %s", method, ConfigurationValidator.class.getSimpleName(), message), cause);
    }

    private static boolean hasConfigurationValidatorLegacySignature(Method method) {
        return hasArgumentTypes(method,
                List.of(PluginConfiguration.class, ConfigurationContext.class, Environment.class));
    }

    /**
     * The sizes are compared first because zip stops at the shorter list. Each parameter must then
     * accept the expected type, so a parameter declared as Object also matches.
     */
    private static boolean hasArgumentTypes(Method method, List<Class<?>> expectedTypes) {
        List<Class<?>> actualTypes = Arrays.asList(method.getParameterTypes());
        if (actualTypes.size() != expectedTypes.size()) {
            return false;
        }
        return Streams.zip(expectedTypes.stream(), actualTypes.stream(), Class::isAssignableFrom)
                .allMatch(result -> result);
    }
}
