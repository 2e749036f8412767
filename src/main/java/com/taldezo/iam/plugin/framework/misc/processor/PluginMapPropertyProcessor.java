/*
 * Validates and applies configuration for plugin fields that hold a map from string keys to child
 * plugins. Validation reads the field's map of child plugin configurations by the field name and
 * checks the mandatory and mandatoryUnless rules. It then checks entries, size bounds, value types
 * and notCombinableWith rules; validateConfiguration throws the first failure, while
 * getValidationErrors stores it. Applying reads the field's current map, keeps and reconfigures
 * children whose key and type still match, loads new ones through PluginLoader, unloads replaced
 * or dropped ones, and writes a new LinkedHashMap into the field. checkAnnotationConstraints
 * checks the field's generic declaration and annotation attributes, reporting problems as message
 * strings.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationProcessor;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles/processes fields annotated with {@link PluginMapProperty}.
 */
public final class PluginMapPropertyProcessor extends PropertyProcessor<Map<String, PluginConfiguration>> {

    /**
     * Used only by getPluginsFromField, to log reflective read failures without throwing.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(PluginMapPropertyProcessor.class);

    /**
     * Delegates to the shared check routine, so the first failing check surfaces as the thrown
     * exception; the validation environment is not consulted.
     */
    @Override
    public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context, ValidationEnvironment validationEnv)
                    throws ConfigurationException {

        validateAndGetConfigurationValue(field, pluginConfiguration, env, context);
    }

    /**
     * Each check throws on its first problem, so at most one error is added per call; an
     * InitializeException is not caught here and propagates to the caller.
     */
    @Override
    public void getValidationErrors(Collection<ConfigurationException> validationErrors, Field field,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context,
            ValidationEnvironment validationEnv) throws InitializeException {

        try {
            validateAndGetConfigurationValue(field, pluginConfiguration, env, context);
        } catch (ConfigurationException e) {
            validationErrors.add(e);
        }
    }

    /**
     * Validate the configuration of the given field.
     * 
     * @param field
     *            Map field.
     * @param pluginConfiguration
     *            Configuration of the plugin.
     * @param env
     *            In which environment is the validation running.
     * @param context
     *            for which context variable value (can be the default variable)
     * @throws PropertyTypeMismatchException
     *             Any element type does not correspond to its declaration in the property type.
     * @throws ConfigurationException
     *             PropertyConfigurationException or its more special subclass to indicate which property is erroneous.
     * @throws PropertyConstraintViolationException
     *             If the map violates a constraint (null entries, empty keys, size limits)
     */
    private void validateAndGetConfigurationValue(Field field, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException,
                    ConfigurationException, PropertyConstraintViolationException {
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        // The context must be non-null because the optional-map rule below calls isDefaultContext
        // on it; env is not null-checked here.
        Objects.requireNonNull(context, "context null");
        final PluginMapProperty annotation = getAnnotation(field);
        // getAnnotation returns null when the field carries no PluginMapProperty, which is the
        // misuse this message reports.
        Objects.requireNonNull(annotation,
                "Wrong usage of API: call isCapableOfHandling(field) first to ensure there is "
                        + "an annotation that can be handled by this property processor");
        final String propertyName = field.getName();
        // Null means the property has no configured value for this environment and context; an
        // empty map is a configured but empty value.
        final Map<String, PluginConfiguration> values = pluginConfiguration
                .getPluginMapPropertyConfigurationValue(propertyName, env, context);

        // Both presence rules run before the null gate below, so a missing mandatory map is still
        // reported even though every later check is skipped for a null map.
        checkIfMandatory(annotation, propertyName, values, pluginConfiguration, env, context);
        checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);

        // Trace of the gate: null values skip all checks; a non-empty map is always checked; an
        // empty map is checked when the property is mandatory, or when it is optional only in the
        // default context of the common environment of a configuration with no parent. Example:
        // optional, minElements 1, empty map in a non-default context passes, but the same empty
        // map in that root default context fails the minimum check.
        if (values != null && (!values.isEmpty() || !annotation.optional()
                // For the default context in the common environment without parent configuration,
                // an empty optional map is validated as well
                || context.isDefaultContext() && env.isCommonEnvironment()
                        && !pluginConfiguration.hasParentConfiguration())) {
            // Runs first so that the later checks can read sizes and call getPluginClass on every
            // value without meeting null keys or values.
            checkForNullEntries(propertyName, values, pluginConfiguration, env, context);
            checkMinEntriesInMap(annotation, propertyName, values, pluginConfiguration, env, context);
            checkMaxEntriesInMap(annotation, propertyName, values, pluginConfiguration, env, context);
            // Loads each configured plugin class, so this check can fail on a class that does not
            // resolve, not only on a wrong type.
            checkElementTypesGeneric(annotation, field, propertyName, values, pluginConfiguration, env, context);
            checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
        }
    }

    /**
     * Reports an error if this property and any property named in notCombinableWith are configured
     * together; the rule itself lives in the inherited validatePropertyCombinations.
     */
    private void checkPropertyCombinations(PluginMapProperty annotation, final String propertyName,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
                    throws ConfigurationException {

        validatePropertyCombinations(propertyName, pluginConfiguration, env, context,
                annotation.notCombinableWith());
    }

    /**
     * Passes the single property name from mandatoryUnless to the inherited check; an empty name
     * is how the annotation expresses no such constraint.
     */
    private void checkMandatoryUnlessConstraints(PluginMapProperty annotation, final String propertyName,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
                    throws ConfigurationException {

        validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context, annotation.mandatoryUnless());
    }

    /**
     * Ensure the plugin classes exist and can be loaded and are of the correct type.
     * 
     * @param annotation
     *            Annotation (describing the property)
     * @param annotatedField
     *            Field on which the annotation is.
     * @param propertyName
     *            property name (for error reporting)
     * @param values
     *            Map with the plugin configurations.
     * @param pluginConfiguration
     *            Configuration of the plugin.
     * @param env
     *            Environment
     * @param context for which context variable value (can be the default variable)
     * @throws PropertyTypeMismatchException
     *             Any element type does not correspond to its declaration in the property type.
     * @throws ConfigurationException
     *             PropertyConfigurationException or its more special subclass to indicate which property is erroneous.
     */
    private void checkElementTypesGeneric(PluginMapProperty annotation, Field annotatedField, final String propertyName,
            Map<String, PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {

        Objects.requireNonNull(annotation, "annotation null");
        Objects.requireNonNull(values, "values null");

        // Takes the second generic argument of the field's declared type; for Map<String,
        // AuthPlugin> this is AuthPlugin.
        final Class<?> mapValueElementType = getMapElementValueType(annotatedField);
        for (final PluginConfiguration pc : values.values()) {
            try {
                // isAssignableFrom accepts the declared type or any subtype; getPluginClass can
                // throw InitializeException when the configured class cannot be loaded, which the
                // second catch turns into a type mismatch.
                if (!mapValueElementType.isAssignableFrom(pc.getPluginClass())) {
                    throw new PropertyTypeMismatchException(propertyName, pluginConfiguration, env, context,
                            "Map contains an element value with type \"" + pc.getPluginClassName()
                                    + "\" which cannot be added to the map"
                                    + " because map element values must be type-compatible with \""
                                    + mapValueElementType.getName() + "\"");
                }
            } catch (ConfigurationException e) {
                // ConfigurationExceptions, including the mismatch thrown just above, are passed on
                // unchanged rather than handled by the InitializeException branch below.
                throw e;
            } catch (InitializeException e) {
                throw new PropertyTypeMismatchException(propertyName, pluginConfiguration, env, context,
                        "Cannot load map element value type \"" + pc.getPluginClassName()
                                + "\". This would be required for checking types.",
                        e);
            }
        }
    }

    /**
     * Precondition: the field's generic type must be parameterized with a plain Class as its
     * second argument, as checkAnnotationConstraints demands; otherwise the casts throw
     * ClassCastException.
     */
    public static Class<?> getMapElementValueType(Field annotatedField) {
        return (Class<?>) ((ParameterizedType) annotatedField.getGenericType()).getActualTypeArguments()[1];
    }

    /**
     * @param values
     *            all elements
     * @throws PropertyConstraintViolationException
     *             An entry in the map is null, has an empty key or has no plugin configuration.
     */
    private static void checkForNullEntries(final String propertyName,
            @NonNull final Map<String, PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException {

        // Stops at the first bad entry, so only one violation is reported even when several
        // entries are faulty.
        for (final Map.Entry<String, PluginConfiguration> entry : values.entrySet()) {
            if (entry == null) {
                throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
                        "The map contains a null entry.");
            }
            // isBlank rejects null, the empty string and whitespace-only keys, so a key of three
            // spaces fails here.
            if (StringUtils.isBlank(entry.getKey())) {
                throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
                        "The map contains an entry with an empty key.");
            }
            // LogUtil.quote wraps the key for the message; the key is known to be non-blank at
            // this point.
            if (entry.getValue() == null) {
                throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
                        "The map is missing a plugin configuration for key " + LogUtil.quote(entry.getKey()) + ".");
            }
        }
    }

    /**
     * @param values
     *            all elements
     * @throws PropertyConstraintViolationException
     *             Too few elements in the map.
     */
    private static void checkMinEntriesInMap(PluginMapProperty annotation, final String propertyName,
            @NonNull final Map<String, PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException {

        // The minimum is inclusive: with minElements 2, a map of size 2 passes and a map of size 1
        // fails.
        if (values.size() < annotation.minElements()) {
            throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
                    "Too few elements in map: " + "Actual map size: " + values.size() + ", minimum map size: "
                            + annotation.minElements() + ". ");
        }
    }

    /**
     * @param values
     *            all elements
     * @throws PropertyConstraintViolationException
     *             Too many elements in the map.
     */
    private static void checkMaxEntriesInMap(PluginMapProperty annotation, final String propertyName,
            @NonNull final Map<String, PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException {

        // The maximum is inclusive: with maxElements 3, a map of size 3 passes and a map of size 4
        // fails.
        if (values.size() > annotation.maxElements()) {
            throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
                    "Too many elements in map: " + "Actual map size: " + values.size() + ", maximum map size: "
                            + annotation.maxElements() + ". ");
        }
    }

    /**
     * @param annotation
     *            Tells whether the property is optional or mandatory.
     * @param values
     *            Contents of the configuration. Normally not null here.
     * @throws ConfigurationException
     *             When mandatory AND null.
     */
    private static void checkIfMandatory(PluginMapProperty annotation, final String propertyName,
            Map<String, PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {

        // Only a null map counts as missing; an empty map passes here and is left to the
        // minimum-size check.
        if (!annotation.optional() && values == null) {
            throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
        }
    }

    /**
     * Runs no validation itself; it only reads the configured value and the field's current value
     * and replaces the field content, so results on unvalidated input depend on the checks above
     * having run.
     */
    @Override
    public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {

        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");
        final PluginMapProperty annotation = getAnnotation(field);
        Objects.requireNonNull(annotation,
                "Wrong usage of API: call isCapableOfHandling(field) first to ensure there is "
                        + "an annotation that can be handled by this property processor");

        Map<String, PluginConfiguration> elementConfigurations = pluginConfiguration
                .getPluginMapPropertyConfigurationValue(field.getName(), env, context);

        try {
            // May be a LinkedHashMap copy of the field value, or the field's own map when it
            // already is a LinkedHashMap; null when the field is unset.
            final Map<String, Object> oldMap = getMapObjectFromField(plugin, field, pluginConfiguration, env, context);

            // With no configured value the field always ends up holding a new empty map rather
            // than null, so readers of the field never see null after this call.
            if (elementConfigurations == null) {
                // Just remove the elements (deactivate their lifecycles)
                if (oldMap == null) {
                    // No previous map: initialize the field with an empty map
                    field.set(plugin, new LinkedHashMap<>());
                } else {
                    // Unloads every previous child before the field is replaced, so no loaded
                    // child remains only in the discarded map.
                    callDeactivateLifecycleMethodOnMapElements(oldMap);
                    field.set(plugin, new LinkedHashMap<>());
                }
            } else {
                // The field receives the new map built by the merge, never the old instance, so
                // order follows the configuration.
                field.set(plugin, applyMapConfigurationToMapField(field, elementConfigurations, oldMap,
                        pluginConfiguration, env, context));
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Reflective failures on reading or writing the field are reported against this
            // property's name.
            throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
        }
    }

    /**
     * @return Maybe null (if old value was null)
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getMapObjectFromField(Object plugin, Field field,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
                    throws ConfigurationException {

        // Reading failures are wrapped as a property application error, matching the handling in
        // applyConfiguration.
        Object valueBeforeConfigApplication;
        try {
            valueBeforeConfigApplication = field.get(plugin);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
        }
        if (valueBeforeConfigApplication == null) {
            return null;
        }

        // A non-map field value is rejected as a type mismatch instead of failing later on a cast.
        if (!(valueBeforeConfigApplication instanceof Map)) {
            throw new PropertyTypeMismatchException(field.getName(), pluginConfiguration, env, context, "The field \""
                    + field.getName() + "\" in class \"" + field.getDeclaringClass().getName()
                    + "\" is not an instance of type  \"" + Map.class.getName() + "\".");
        }
        // We need the old map to access the old plugins.
        // To maintain the order, we copy it to a LinkedHashMap.
        // Just use the old value (by a cast) if it is already a LinkedHashMap.
        return (!(valueBeforeConfigApplication instanceof LinkedHashMap))
                ? new LinkedHashMap<>((Map<String, Object>) valueBeforeConfigApplication)
                : (Map<String, Object>) valueBeforeConfigApplication;
    }

    /**
     * Merges configured children into a new map keyed like the configuration. Example: old {a:
     * plugin of type A, b: Y}, configured {a: type A, c: type C} gives a reused and reconfigured,
     * c newly loaded and b unloaded, with result {a, c} in configured order.
     */
    private Map<String, Object> applyMapConfigurationToMapField(Field field,
            Map<String, PluginConfiguration> childPluginsConfiguration, Map<String, Object> oldMapArg,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
                    throws ConfigurationException {

        Objects.requireNonNull(childPluginsConfiguration, "childPluginsConfiguration null");
        // A null old map is treated as empty, so every configured key is loaded fresh.
        final Map<String, Object> oldMap = oldMapArg == null ? new LinkedHashMap<>() : oldMapArg;

        final Map<String, Object> newMap = new LinkedHashMap<>();
        // Starts by marking every old key for unloading; keys that are reused or replaced are
        // removed from the set inside the loop.
        final Set<String> keysOfPluginsToBeDeactivatedInOldList = new LinkedHashSet<>(oldMap.keySet());

        for (Map.Entry<String, PluginConfiguration> childPluginConfigurationWithName : childPluginsConfiguration
                .entrySet()) {
            String key = childPluginConfigurationWithName.getKey();
            // The cast requires each configured value to be a MutablePluginConfiguration; any
            // other implementation throws ClassCastException here.
            MutablePluginConfiguration childPluginConfig = (MutablePluginConfiguration) childPluginConfigurationWithName
                    .getValue();
            // An old key mapped to null is treated like an absent key, so a new plugin is loaded
            // for it.
            Object pluginInOldMap = oldMap.get(key);

            try {
                if (pluginInOldMap == null) {
                    // Got a new plugin
                    newMap.put(key,
                            PluginLoader.get().loadPlugin(childPluginConfig, env, context));
                } else if (isPluginOfType(childPluginConfig, pluginInOldMap)) {
                    // Plugin already loaded before. Apply the new configuration.
                    newMap.put(key, pluginInOldMap);
                    // Reconfigures the existing instance in place, so the same object stays in the
                    // field while its own properties are updated.
                    new ConfigurationProcessor(childPluginConfig, env, context).applyConfiguration(pluginInOldMap, false);
                    keysOfPluginsToBeDeactivatedInOldList.remove(key);
                } else {
                    // Plugin was already loaded but with different type.
                    // Dispose the old one and load the new one.
                    PluginLoader.unloadPluginTree(pluginInOldMap);
                    // The old plugin was unloaded on the line above, so its key is removed to keep
                    // the final loop from unloading it a second time.
                    keysOfPluginsToBeDeactivatedInOldList.remove(key);
                    newMap.put(key, PluginLoader.get().loadPlugin(childPluginConfig, env, context));
                }
            } catch (ConfigurationException e) {
                throw e;
            } catch (InitializeException e) {
                // The reported property name carries the key, such as plugins(ldap), so the
                // failing entry can be found.
                throw new PropertyConfigurationApplicationException(field.getName() + '(' + key + ')',
                        pluginConfiguration, env, context, e);
            }
        }
        // Deactivate all plugins in the map that are no longer configured
        for (String key : keysOfPluginsToBeDeactivatedInOldList) {
            // Runs only after every configured entry succeeded; when an exception leaves the loop
            // early, this step is skipped and the caller never writes the new map into the field.
            PluginLoader.unloadPluginTree(oldMap.get(key));
        }

        return newMap;
    }

    /**
     * @param mapBeforeConfigApplication
     *            Map with plugin model objects. Must not be null.
     */
    private void callDeactivateLifecycleMethodOnMapElements(Map<String, Object> mapBeforeConfigApplication) {
        // Precondition: applyConfiguration calls this only on the branch where the old map is
        // non-null.
        Objects.requireNonNull(mapBeforeConfigApplication, "mapBeforeConfigApplication null");

        for (final Object mapElement : mapBeforeConfigApplication.values()) {
            PluginLoader.unloadPluginTree(mapElement);
        }
    }

    /**
     * Mandatory means optional is false; this throws NullPointerException when the field has no
     * PluginMapProperty.
     */
    @Override
    public boolean isMandatory(Field field) {
        return !getAnnotation(field).optional();
    }

    @Override
    public PluginMapProperty getAnnotation(Field field) {
        return getAnnotationStatic(field);
    }

    /**
     * Static so that the lookup does not depend on instance state.
     */
    private static PluginMapProperty getAnnotationStatic(Field field) {
        return field.getAnnotation(PluginMapProperty.class);
    }

    @Override
    public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
        // Exact class equality, so only PluginMapProperty itself is accepted.
        return propertyAnnotation.equals(PluginMapProperty.class);
    }

    /**
     * Returns the first problem found as a message, in the order checked below; when every check
     * passes, the result is whatever checkCompileTimePluginType reports for the declared value
     * type. The helper checks between the generic checks and that call are inherited from the
     * superclass chain.
     */
    @Override
    public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
        // The field must be a generic type with a String key type and a class as value type
        // (something like Map<String, Plugin>)
        if ((field.getGenericType() instanceof ParameterizedType)
                && ((ParameterizedType) field.getGenericType()).getActualTypeArguments().length >= 2) {
            // Map<String, Foo> passes; Map<Integer, Foo> fails on the key, and Map<String,
            // List<Foo>> or Map<String, ?> fail because the value argument is not a plain Class.
            if (!(((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] instanceof Class)
                    || !(((Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]).equals(String.class))
                    || !(((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1] instanceof Class)) {
                return "Invalid field type declaration. Must be something like Map<String, Plugin> but is "
                        + field.getGenericType();
            }

            // Rejects a property that is both mandatory and carries a mandatoryUnless name.
            if (isMandatoryConstraintViolated(field)) {
                return "You cannot declare a property to be mandatory"
                        + " AND mandatoryUnless at the same time."
                        + " If you want the property to be mandatory unless another property is configured, use mandatoryUnless"
                        + " and make the property optional."
                        + " If the property is not dependent on other properties and must be configured, declare it mandatory.";
            }

            // The mandatoryUnless name must match a field among fieldsOfSamePlugin, which covers
            // this plugin and its superclasses.
            if (isMandatoryUnlessReferencedPropertyNotExistent(field, fieldsOfSamePlugin)) {
                return "There is no property with the name specified in the mandatoryUnless attribute in this plugin"
                        + " or any superclass.";
            }

            if (areNotCombinableWithPropertiesNotExistent(field, fieldsOfSamePlugin)) {
                return "There is at least one property not existent with the name specified in the notCombinableWith attribute "
                        + "in this plugin or any superclass.";
            }

            // A mandatory property always has a value, so a notCombinableWith partner could never
            // be configured.
            if (isNotCombinableWithAndMandatoryConstraintViolated(field)) {
                return "You cannot declare a property to be notCombinableWith"
                        + " AND mandatory at the same time, since the property will always require a value."
                        + " This makes the referenced and not combinable properties always unconfigurable.";
            }

            // A referenced property with a default always has a value, so the mandatoryUnless rule
            // would always make this property optional.
            if (isMandatoryUnlessWithDefaultOnReferencedPropertyConstraintViolated(field, fieldsOfSamePlugin)) {
                return "You cannot reference a property in the mandatoryUnless annotation that"
                        + " has a default value, since it will always have a value."
                        + " This makes the annotated property always optional.";
            }

            if (isNotCombinableWithDefaultOnReferencedPropertyConstraintViolated(field, fieldsOfSamePlugin)) {
                return "You cannot reference a property in the notCombinableWith annotation that"
                        + " has a default value, since it will always have a value."
                        + " This makes the annotated property always unconfigurable.";
            }

            // Requires the notCombinableWith rule to be declared on both sides of each pairing.
            if (isNotCombinableWithAnnotationMissingOnAnyInvolvedProperties(field, fieldsOfSamePlugin)) {
                return "If you annotate a property with notCombinableWith,"
                        + " you have to annotate all referenced properties as well with the same annotation.";
            }

            // The cast holds because the check above already required the second type argument to
            // be a Class.
            final Class<?> declaredPluginType = (Class<?>) ((ParameterizedType) field.getGenericType())
                    .getActualTypeArguments()[1];
            return PluginPropertyProcessor.checkCompileTimePluginType(declaredPluginType);

        }
        // Reached for a raw or non-generic type, or a parameterized type with fewer than two
        // arguments.
        return "Invalid field type declaration. "
                + "Must be something like Map<String, Plugin> but is " + field.getGenericType();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field,
            @NonNull ConfigurationEnvironment env, @NonNull ConfigurationContext context,
            @NonNull Optional<ConfigurationVariable> variable, Map<String, PluginConfiguration> value) {
        // translateFromModelToConfig returns its argument as is, so this cast only restores the
        // map type that was lost in the Object return.
        Map<String, PluginConfiguration> configValue = (Map<String, PluginConfiguration>) translateFromModelToConfig(value);
        config.setProperty(new PluginMapPropertyConfiguration(field.getName(), configValue, variable), env, context);
    }

    @Override
    public String getDescription(Field field) {
        return getAnnotation(field).description();
    }

    @Override
    public List<Object> getPluginsFromField(Object object, Field field) {
        // A null owner yields an empty list rather than an exception.
        if (object == null) {
            return Collections.emptyList();
        }
        try {
            // Opens the field for reflective reading regardless of its declared visibility.
            field.setAccessible(true);
            Object value = field.get(object);
            // A null or non-map field value falls through to the empty list below.
            if (value instanceof Map<?, ?> m) {
                // Returns a new list of the map's values, so changes to the list do not affect the
                // field's map.
                return new ArrayList<Object>(m.values());
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Read failures are logged and turned into an empty list, so callers walking plugin
            // trees do not stop on one unreadable field.
            LOG.warn(LogTypes.PLUGIN_INFO,
                    "Error getting field value " + object.getClass().getSimpleName() + "." + field.getName(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Only checked at runtime to be a Map; the key and value types are not checked by the cast.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, PluginConfiguration> translateFromConfigToModel(Field field, Object configValue) {
        // The configuration value is used as the model value by a plain cast.
        return (Map<String, PluginConfiguration>) configValue;
    }

    /**
     * Identity conversion, since model and configuration use the same map type for this property.
     */
    @Override
    public Object translateFromModelToConfig(Map<String, PluginConfiguration> modelValue) {
        return modelValue;
    }

    @Override
    public Map<String, PluginConfiguration> getDefaultValue(Field reflectedField) {
        // Default values are in conflict with the dynamic nature of this property type - return always null
        return null;
    }

    /**
     * Comes from the displayName attribute of the field's PluginMapProperty.
     */
    @Override
    protected String getDisplayNameFromAnnotation(Field reflectedField) {
        return getAnnotation(reflectedField).displayName();
    }

    /**
     * Kept consistent with getDefaultValue, which returns null for every field.
     */
    @Override
    public boolean hasDefaultValue(Field reflectedField) {
        // Default values are in conflict with the dynamic nature of this property type - return always false
        return false;
    }

    /**
     * An empty mandatoryUnless string means the attribute was not set.
     */
    @Override
    protected boolean isMandatoryUnless(Field reflectedField) {
        return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
    }

    @Override
    protected String getMandatoryUnlessPropertyName(Field reflectedField) {
        return getAnnotation(reflectedField).mandatoryUnless();
    }

    /**
     * Copies the annotation's array into a new list each call, so callers can modify the result.
     */
    @Override
    protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
        return Lists.newArrayList(getAnnotation(reflectedField).notCombinableWith());
    }

    @Override
    public PropertyType getPropertyType() {
        // Identifies this processor's kind as a map of plugins.
        return PropertyType.PLUGIN_MAP;
    }

}
