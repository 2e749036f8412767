/*
 * Validates and applies list-of-plugin properties on plugin fields, where each element is a
 * PluginConfiguration whose plugin class must fit the field's declared List element type.
 * Validation reads the configured list for the field's name from pluginConfiguration for the given
 * environment and context, then runs mandatory, mandatoryUnless, null-entry, size, type,
 * combination and uniqueness checks, stopping at the first violation. Application reads the
 * field's current list and reconciles it element by element with the configured list: instances of
 * a matching plugin type are reused and reconfigured, others are loaded or unloaded through
 * PluginLoader, and a fresh LinkedList is written back into the field. The remaining methods read
 * annotation attributes, check the field declaration, and pass list values between model and
 * configuration unchanged.
 */
package com.taldezo.iam.plugin.framework.misc.processor;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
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
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.exception.MandatoryPropertyMissingException;
import com.taldezo.iam.plugin.framework.misc.exception.PropertyConfigurationApplicationException;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;

/**
 * Annotation processor handling {@link PluginListProperty} annotations.
 */
public final class PluginListPropertyProcessor extends PropertyProcessor<List<PluginConfiguration>> {

    /**
     * Used only by getPluginsFromField, to log a field that could not be read.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(PluginListPropertyProcessor.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateConfiguration(Field field, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
            ConfigurationContext context, ValidationEnvironment validationEnv) throws ConfigurationException {

        // The first failed check propagates as a ConfigurationException; the collected values are
        // discarded because only their validity matters here.
        validateAndGetConfigurationValue(field, pluginConfiguration, env, context);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Adds an exception if either the list's min or max size is violated or
     * if the configured list contains an element that is not type-compatible with the declared list's element type.
     */
    @Override
    public void getValidationErrors(Collection<ConfigurationException> validationErrors, Field field,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
            ConfigurationContext context, ValidationEnvironment validationEnv) throws InitializeException {
        try {
            // Validation stops at the first violation, so each call adds at most one exception for
            // this field even if several constraints are broken.
            validateAndGetConfigurationValue(field, pluginConfiguration, env, context);
        } catch (ConfigurationException e) {
            // Only ConfigurationException is collected; NullPointerExceptions from the
            // precondition checks below still propagate to the caller.
            validationErrors.add(e);
        }
    }

    private void validateAndGetConfigurationValue(Field field, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {

        // These three are dereferenced below; env is not checked here and is passed on as given.
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");

        // getAnnotation returns null when the field carries no PluginListProperty annotation,
        // which the next check turns into an explicit usage error.
        PluginListProperty annotation = getAnnotation(field);

        Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first "
                + "to ensure there is an annotation that can be handled by this property processor");

        String propertyName = field.getName();

        // Null when the property is not configured for this environment and context; an empty list
        // counts as configured.
        List<PluginConfiguration> values = pluginConfiguration.getPluginListPropertyConfigurationValue(
                propertyName, env, context);

        // The mandatory and mandatoryUnless checks run before the null test on values, so they
        // also fire when nothing is configured.
        checkIfMandatory(annotation, propertyName, values, pluginConfiguration, env, context);
        checkMandatoryUnlessConstraints(annotation, propertyName, pluginConfiguration, env, context);
        // Element checks run for any non-empty list, or an empty list on a mandatory property, or
        // an empty list on the base configuration (default context, common environment, no
        // parent). An empty list on an optional property in any other layer skips them, so for
        // example minElements 1 is not enforced there.
        if (values != null
                && (!values.isEmpty()
                        || !annotation.optional()
                        || (context.isDefaultContext() && env.isCommonEnvironment()
                                && !pluginConfiguration.hasParentConfiguration()))) {
            // Null entries must be rejected first, because the type and uniqueness checks below
            // call methods on every element and would fail with a NullPointerException on a null
            // one.
            checkForNullEntries(propertyName, values, pluginConfiguration, env, context);
            checkMinEntriesInList(annotation, propertyName, values, pluginConfiguration, env, context);
            checkMaxEntriesInList(annotation, propertyName, values, pluginConfiguration, env, context);
            checkElementTypesGeneric(annotation, field, values, pluginConfiguration, env, context);
            checkPropertyCombinations(annotation, propertyName, pluginConfiguration, env, context);
            checkPropertyUniqueness(annotation, propertyName, values, pluginConfiguration, env, context);
        }
    }

    /**
     * Uniqueness is judged by plugin class name, so two entries of the same plugin class fail even
     * when their own settings differ.
     */
    private void checkPropertyUniqueness(PluginListProperty annotation, String propertyName,
            List<PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws PropertyConstraintViolationException {

        Objects.requireNonNull(values, "values null");

        // When unique is false, duplicates are allowed and the list is not scanned.
        if (annotation.unique()) {
            Set<String> uniques = new HashSet<>();
            for (PluginConfiguration plugin : values) {
                // HashSet.add returns false for a name already seen; for classes [X, Y, X] the
                // third entry fails, reported by its display name.
                if (!uniques.add(plugin.getPluginClassName())) {
                    throw new PropertyConstraintViolationException(propertyName, pluginConfiguration, env, context,
                            "Non-unique element: " + plugin.getPluginClassDisplayName());
                }
            }
        }
    }

    private void checkPropertyCombinations(PluginListProperty annotation, String propertyName,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {

        // Delegates to the inherited check using the notCombinableWith names from the annotation.
        validatePropertyCombinations(propertyName, pluginConfiguration, env, context, annotation.notCombinableWith());
    }

    private void checkMandatoryUnlessConstraints(PluginListProperty annotation, String propertyName,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {

        // Delegates to the inherited check using the mandatoryUnless property name from the
        // annotation.
        validateMandatoryUnlessConstraints(propertyName, pluginConfiguration, env, context,
                annotation.mandatoryUnless());
    }

    private void checkElementTypesGeneric(PluginListProperty annotation, Field annotatedField,
            List<PluginConfiguration> values, PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyTypeMismatchException {

        Objects.requireNonNull(annotation, "annotation null");
        Objects.requireNonNull(values, "values null");

        // Resolved once from the field's generic declaration and compared against every element's
        // plugin class.
        Class<?> listElementType = getListElementType(annotatedField);
        for (PluginConfiguration pc : values) {
            try {
                // isAssignableFrom accepts the declared type itself and any subtype; for a field
                // List<Filter>, an element whose class implements Filter passes, while an
                // unrelated class fails.
                if (!listElementType.isAssignableFrom(pc.getPluginClass())) {
                    throw new PropertyTypeMismatchException(annotatedField.getName(), pluginConfiguration, env, context,
                            "List contains an element with type \"" + pc.getPluginClassName()
                            + "\" which cannot be added to the list "
                            + "because list elements must be type-compatible with \""
                            + listElementType.getName() + "\"");
                }
            } catch (InitializeException e) {
                // getPluginClass can fail with InitializeException when the element's class cannot
                // be loaded; this is reported as a type mismatch because the type check cannot be
                // done.
                throw new PropertyTypeMismatchException(annotatedField.getName(), pluginConfiguration, env, context,
                        "Cannot load list element type \"" + pc.getPluginClassName()
                        + "\". This would be required for checking types.", e);
            }
        }
    }

    /**
     * Returns the element type of the given list field.
     * This method only works if the field is directly declared as generic list, e.g.,
     * <pre>public List&lt;MyPlugin&gt; property;</pre>
     *
     * @param annotatedField The field for which the element type is queried. Must be a generic list.
     * @return The element type of the list, as declared in the field's generic type.
     */
    public static Class<?> getListElementType(Field annotatedField) {
        // The casts throw ClassCastException for a raw List field or when the first type argument
        // is not a plain class, such as a wildcard; checkAnnotationConstraints rejects such
        // declarations.
        return ((Class<?>) ((ParameterizedType) annotatedField.getGenericType()).getActualTypeArguments()[0]);
    }

    private void checkForNullEntries(String propertyName, List<PluginConfiguration> values,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment confEnv,
            ConfigurationContext context) throws PropertyConstraintViolationException {

        Objects.requireNonNull(values, "values null");

        // index counts positions so the message can name where the null sits; for [a, null] the
        // message reports index 1.
        int index = 0;
        for (Object element : values) {
            if (element == null) {
                throw new PropertyConstraintViolationException(propertyName, pluginConfiguration,
                        confEnv, context, "The list contains an empty element at index " + index
                        + " (starting with 0).");
            }
            ++index;
        }
    }

    private void checkMinEntriesInList(PluginListProperty annotation, String propertyName,
            List<PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment confEnv, ConfigurationContext context)
            throws PropertyConstraintViolationException {

        Objects.requireNonNull(values, "values null");

        // For minElements 2 and a one-element list the message reads "Actual list size: 1, minimum
        // list size: 2".
        if (values.size() < annotation.minElements()) {
            throw new PropertyConstraintViolationException(propertyName, pluginConfiguration,
                    confEnv,
                    context, "Too few elements in list: Actual list size: " + values.size()
                    + ", minimum list size: " + annotation.minElements() + ". ");
        }
    }

    private void checkMaxEntriesInList(PluginListProperty annotation, String propertyName,
            List<PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConstraintViolationException {

        Objects.requireNonNull(values, "values null");

        // For maxElements 3 and a four-element list the message reports size 4 against maximum 3.
        if (values.size() > annotation.maxElements()) {
            throw new PropertyConstraintViolationException(propertyName, pluginConfiguration,
                    env, context, "Too many elements in list: Actual list size: " + values.size()
                    + ", maximum list size: " + annotation.maxElements() + ". ");
        }
    }

    private void checkIfMandatory(PluginListProperty annotation, String propertyName,
            List<PluginConfiguration> values, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {

        // Only an absent list (null) counts as missing; an empty configured list satisfies a
        // mandatory property here.
        if (!annotation.optional() && values == null) {
            throw new MandatoryPropertyMissingException(propertyName, pluginConfiguration, env, context);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public void applyConfiguration(Object plugin, Field field, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {

        // Same preconditions as validation; plugin itself is not checked, and field access on a
        // null plugin surfaces as an exception from reflection.
        Objects.requireNonNull(field, "field null");
        Objects.requireNonNull(pluginConfiguration, "pluginConfiguration null");
        Objects.requireNonNull(context, "context null");

        PluginListProperty annotation = getAnnotation(field);
        Objects.requireNonNull(annotation, "Wrong usage of API: call isCapableOfHandling(field) first "
                + "to ensure there is an annotation that can be handled by this property processor");

        // Null means the property is not configured, which clears the field below.
        List<PluginConfiguration> elementConfigurations = pluginConfiguration
                .getPluginListPropertyConfigurationValue(field.getName(), env, context);

        try {
            // Returns null for an unset field, otherwise a LinkedList, possibly a copy, of the
            // current elements.
            List<Object> oldList = getListObjectFromField(plugin, field, pluginConfiguration, env, context);
            // With no configured list, every existing element is unloaded and the field gets an
            // empty LinkedList; it ends up holding an empty list rather than null in both
            // branches.
            if (elementConfigurations == null) {
                if (oldList == null) {
                    field.set(plugin, new LinkedList<>());
                } else {
                    callDeactivateLifecycleMethodOnListElements(oldList);
                    field.set(plugin, new LinkedList<>());
                }
                return;
            }

            // A null field is treated like an empty list, so every configured element is loaded
            // fresh by appending.
            if (oldList == null) {
                oldList = new LinkedList<>();
            }

            // The working copy is reordered and edited while oldList keeps its original length,
            // which the reconciliation uses to count how many trailing instances are left over.
            List<Object> newList = new LinkedList<>(oldList);

            applyListConfigurationToListField(elementConfigurations, oldList, newList, pluginConfiguration, env,
                    context, field.getName());

            // The field is assigned only after the whole list has been reconciled; an exception
            // before this point leaves the field referencing its previous list object.
            field.set(plugin, newList);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Reflection failures from field.set, such as a plugin of the wrong class or an
            // inaccessible field, are wrapped with the property name and configuration.
            throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
        }
    }

    /*
     * Returns null if field object is null, throws exception if field is not of List type or if field could not be read.
     */
    @SuppressWarnings("unchecked")
    private List<Object> getListObjectFromField(Object plugin, Field field,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {

        // field.get is called without setAccessible, so reading depends on the field already being
        // accessible.
        Object valueBeforeConfigApplication;
        try {
            valueBeforeConfigApplication = field.get(plugin);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new PropertyConfigurationApplicationException(field.getName(), pluginConfiguration, env, context, e);
        }

        // An unset field is reported as null so that applyConfiguration can treat it as an empty
        // list.
        if (valueBeforeConfigApplication == null) {
            return null;
        }
        // A non-null value that is not a List means the runtime value contradicts the property
        // type and is reported as a type mismatch.
        if (!(valueBeforeConfigApplication instanceof List<?>)) {
            throw new PropertyTypeMismatchException(field.getName(), pluginConfiguration, env, context,
                    "The field \"" + field.getName() + "\" in class \"" + field.getDeclaringClass().getName()
                    + "\" is not an instance of type  \"" + List.class.getName() + "\".");
        }

        if (!(valueBeforeConfigApplication instanceof LinkedList<?>)) {
            // Any other List implementation, including fixed-size or unmodifiable lists, is copied
            // into a LinkedList, so the result is always a LinkedList or null.
            valueBeforeConfigApplication = new LinkedList<>((List<?>)valueBeforeConfigApplication);
        }
        return (List<Object>) valueBeforeConfigApplication;
    }

    /**
     * Walks the configured elements in order with a running index, then removes instances left
     * over at the end; newList must start as a copy of oldList for that count to line up.
     */
    private void applyListConfigurationToListField(List<PluginConfiguration> childPluginsConfiguration,
            List<Object> oldList, List<Object> newList, PluginConfiguration pluginConfiguration,
            ConfigurationEnvironment env, ConfigurationContext context, String propertyName)
            throws ConfigurationException {
        // Position in newList that the next configured element is matched against.
        int currentListIndex = 0; // For investigating existing values
        Objects.requireNonNull(childPluginsConfiguration, "childPluginsConfiguration null");
        Objects.requireNonNull(newList, "newList null");

        // Apply to each child plugin in child list
        for (PluginConfiguration childPluginConfiguration : childPluginsConfiguration) {
            // The cast requires each configured element to be a MutablePluginConfiguration; any
            // other implementation fails with ClassCastException.
            applyListConfigurationToListField(currentListIndex, (MutablePluginConfiguration) childPluginConfiguration,
                    newList, pluginConfiguration, env, context, propertyName);
            // After the loop this equals the number of configured elements, and positions below it
            // in newList hold the reconciled plugins.
            ++currentListIndex;
        }

        // Unload remaining plugins in old list (if length of child list is shorter than length of old plugin instance list).
        int firstObsoleteListIndex = currentListIndex;
        // Runs oldList.size() minus the configured count times, or not at all when the configured
        // list is as long or longer. Each pass removes the element now at currentListIndex: for
        // old [A, B, C] and two configured elements, only C is unloaded and removed.
        for (int i = firstObsoleteListIndex; i < oldList.size(); i++) {
            // The index stays fixed because each removal shifts the next leftover into the same
            // position.
            Object pluginToUnload = newList.get(currentListIndex);
            PluginLoader.unloadPluginTree(pluginToUnload);
            newList.remove(pluginToUnload);
        }
    }

    /**
     * Puts a plugin matching elementConfiguration at currentIndex, trying in order: append a new
     * instance, reuse the instance already there, move a later instance of the same type forward,
     * or replace the instance there.
     */
    private void applyListConfigurationToListField(int currentIndex,
            MutablePluginConfiguration elementConfiguration, List<Object> list,
            PluginConfiguration pluginConfiguration, ConfigurationEnvironment env,
            ConfigurationContext context, String propertyName) throws ConfigurationException {

        Objects.requireNonNull(elementConfiguration, "elementConfiguration null");
        Objects.requireNonNull(list, "list null");
        // Holds when called from the loop above, because each step leaves at least currentIndex +
        // 1 elements; otherwise Validate throws IllegalArgumentException.
        Validate.isTrue((list.size() >= currentIndex), "list too small");

        try {
            // Index equals size only when all old instances are already placed, so the element is
            // loaded and appended.
            if (currentIndex == list.size()) {
                // Append to new list (could be non-empty if other plugins appended as well).
                list.add(PluginLoader.get().loadPlugin(elementConfiguration, env, context));
            } else if (isPluginOfType(elementConfiguration, list.get(currentIndex))) {
                // Reuse existing old plugin instance and apply further configuration
                new ConfigurationProcessor(elementConfiguration, env, context)
                        .applyConfiguration(list.get(currentIndex), false /* already called within ConfigProcessor */);
            } else {
                // The instance at currentIndex is of another type, so later, not yet placed
                // instances are searched for one that can be reused.
                if (currentIndex + 1 < list.size()) {
                    // Starting after currentIndex keeps already placed positions, below
                    // currentIndex, untouched.
                    int i = currentIndex + 1;
                    for (; i < list.size(); i++) {
                        // The first later instance of a matching type wins. Example: old [A, B,
                        // C], configured [B, A]: at index 0, B is found at 1 and moved to 0,
                        // giving [B, A, C]; index 1 then reuses A, and C is later unloaded as
                        // leftover.
                        if (isPluginOfType(elementConfiguration, list.get(i))) {
                            // Found remaining old plugin instance of same plugin type.
                            // Move it in new list and apply further configuration
                            Object matchingPlugin = list.remove(i); // remove plugin from old list and insert it in new list
                            // Removing at i and inserting at currentIndex keeps the list size
                            // unchanged, so the leftover count in the caller stays correct.
                            list.add(currentIndex, matchingPlugin);
                            // The moved instance keeps its state and receives the new element
                            // configuration.
                            new ConfigurationProcessor(elementConfiguration, env, context)
                                    .applyConfiguration(matchingPlugin,
                                    false /* already called within ConfigProcessor */);
                            // Returning here skips the replacement below, so the displaced
                            // instance at the old currentIndex stays in the list for a later
                            // element or for leftover removal.
                            return;
                        }
                    }
                }
                // Plugin type has changed. Replace old plugin instance.
                PluginLoader.unloadPluginTree(list.get(currentIndex));
                // No reusable instance exists, so the one at currentIndex is unloaded first and a
                // newly loaded plugin takes its position.
                list.set(currentIndex, PluginLoader.get().loadPlugin(elementConfiguration, env, context));
            }
        } catch (InitializeException e) {
            // Loading failures are wrapped with the list property's name and the owning
            // configuration rather than the element's.
            throw new PropertyConfigurationApplicationException(propertyName, pluginConfiguration, env, context, e);
        }
    }

    /**
     * Used when the property is no longer configured; each old element has its plugin tree
     * unloaded before the field is reset.
     */
    private void callDeactivateLifecycleMethodOnListElements(List<?> listBeforeConfigApplication) {

        Objects.requireNonNull(listBeforeConfigApplication, "listBeforeConfigApplication null");

        for (Object element : listBeforeConfigApplication) {
            PluginLoader.unloadPluginTree(element);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMandatory(Field field) {
        // Requires the annotation to be present; a field without it causes a NullPointerException.
        return !getAnnotation(field).optional();
    }

    @Override
    protected boolean isMandatoryUnless(Field reflectedField) {
        // A non-empty mandatoryUnless name means the requirement depends on another property being
        // configured.
        return !getAnnotation(reflectedField).mandatoryUnless().isEmpty();
    }

    @Override
    protected String getMandatoryUnlessPropertyName(Field reflectedField) {
        return getAnnotation(reflectedField).mandatoryUnless();
    }

    @Override
    protected List<String> getNotCombinableWithPropertyNames(Field reflectedField) {
        // Arrays.asList gives a fixed-size view backed by the annotation's array.
        return Arrays.asList(getAnnotation(reflectedField).notCombinableWith());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginListProperty getAnnotation(Field field) {
        // Returns null for fields without PluginListProperty; callers such as validation and
        // application guard against that.
        return getAnnotationStatic(field);
    }

    private static PluginListProperty getAnnotationStatic(Field field) {
        return field.getAnnotation(PluginListProperty.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDisplayNameFromAnnotation(Field reflectedField) {
        // Reads the display name attribute directly from the annotation, which must be present.
        return getAnnotation(reflectedField).displayName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCapableOfHandling(Class<? extends Annotation> propertyAnnotation) {
        // Only the exact PluginListProperty annotation type is handled.
        return propertyAnnotation.equals(PluginListProperty.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String checkAnnotationConstraints(Field field, Collection<Field> fieldsOfSamePlugin) {
        // All three conditions must hold: a parameterized type, at least one type argument, and a
        // first argument that is a plain class. List<MyPlugin> passes; a raw List or List<?
        // extends MyPlugin> falls through to the invalid-declaration message.
        if (field.getGenericType() instanceof ParameterizedType
                && ((ParameterizedType) field.getGenericType()).getActualTypeArguments().length >= 1
                && ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] instanceof Class<?>) {
            Class<?> declaredPluginType = (Class<?>)((ParameterizedType) field.getGenericType())
                    .getActualTypeArguments()[0];
            // Checks run in this order and the first violated rule returns its message, so a field
            // breaking several rules reports only the earliest one.
            if (isMandatoryConstraintViolated(field)) {
                return "You cannot declare a property to be mandatory AND mandatoryUnless at the same time. "
                    + "If you want the property to be mandatory unless another property is configured, "
                    + "use mandatoryUnless and make the property optional. If the property is not "
                    + "dependent on other properties and must be configured, declare it mandatory.";
            }
            if (isMandatoryUnlessReferencedPropertyNotExistent(field, fieldsOfSamePlugin)) {
                return "There is no property with the name specified in the mandatoryUnless attribute "
                    + "in this plugin or any superclass.";
            }
            if (areNotCombinableWithPropertiesNotExistent(field, fieldsOfSamePlugin)) {
                return "There is at least one property not existent with the name specified in the "
                    + "notCombinableWith attribute in this plugin or any superclass.";
            }
            if (isNotCombinableWithAndMandatoryConstraintViolated(field)) {
                return "You cannot declare a property to be notCombinableWith AND mandatory at the "
                    + "same time, since the property will always require a value. This makes the "
                    + "referenced and not combinable properties always unconfigurable.";
            }
            if (isMandatoryUnlessWithDefaultOnReferencedPropertyConstraintViolated(field, fieldsOfSamePlugin)) {
                return "You cannot reference a property in the mandatoryUnless annotation that has a "
                    + "default value, since it will always have a value. This makes the annotated "
                    + "property always optional.";
            }
            if (isNotCombinableWithDefaultOnReferencedPropertyConstraintViolated(field, fieldsOfSamePlugin)) {
                return "You cannot reference a property in the notCombinableWith annotation that has "
                    + "a default value, since it will always have a value. This makes the annotated "
                    + "property always unconfigurable.";
            }
            if (isNotCombinableWithAnnotationMissingOnAnyInvolvedProperties(field, fieldsOfSamePlugin)) {
                return "If you annotate a property with notCombinableWith, you have to annotate all "
                    + "referenced properties as well with the same annotation.";
            }

            // With all annotation rules satisfied, the result depends only on whether the declared
            // element type is valid as a plugin type.
            return PluginPropertyProcessor.checkCompileTimePluginType(declaredPluginType);
        }
        // Reached for any field not declared with a concrete class as the list's first type
        // argument.
        return "Invalid field type declaration. Must be something like List<Plugin> but is " + field.getGenericType();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValueInConfiguration(@NonNull MutablePluginConfiguration config, @NonNull Field field,
            @NonNull ConfigurationEnvironment env, @NonNull ConfigurationContext context,
            @NonNull Optional<ConfigurationVariable> variable, List<PluginConfiguration> value) {

        // translateFromModelToConfig returns the list unchanged, so the cast only restores the
        // element type; a null value is stored as given.
        final List<PluginConfiguration> configValue = (List<PluginConfiguration>) translateFromModelToConfig(value);
        config.setProperty(
                new PluginListPropertyConfiguration(field.getName(), configValue, variable),
                env, context);
    }

    @Override
    public String getDescription(Field field) {
        return getAnnotation(field).description();
    }

    @Override
    public List<Object> getPluginsFromField(Object object, Field field) {
        // A null owner yields an empty list instead of failing.
        if (object == null) {
            return Collections.emptyList();
        }
        try {
            // Made accessible here so private plugin fields can be read.
            field.setAccessible(true);
            Object value = field.get(object);
            if (value instanceof List<?>) {
                // Copies into a new ArrayList, so changes to the returned list do not touch the
                // field's list.
                return new ArrayList<>((List<?>)value);
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Read failures are logged with class and field name and then treated as an empty
            // list.
            LOG.warn(LogTypes.PLUGIN_INFO, "Error getting field value " + object.getClass().getSimpleName()
                    + "." + field.getName(), e);
        }
        // Also reached when the field value is null or not a List.
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PluginConfiguration> translateFromConfigToModel(Field field, Object configValue) {
        // The configuration already stores a List of PluginConfiguration, so translation is only
        // an unchecked cast.
        return (List<PluginConfiguration>) configValue;
    }

    @Override
    public Object translateFromModelToConfig(List<PluginConfiguration> modelValue) {
        // Model and configuration use the same list representation, so the value is passed
        // through.
        return modelValue;
    }

    @Override
    public List<PluginConfiguration> getDefaultValue(Field reflectedField) {
        // Returns null, in line with hasDefaultValue returning false; an unconfigured list
        // property has no fallback.
        return null;
    }

    @Override
    public boolean hasDefaultValue(Field reflectedField) {
        return false;
    }

    @Override
    public PropertyType getPropertyType() {
        // Identifies this processor's values as plugin lists.
        return PropertyType.PLUGIN_LIST;
    }
}
