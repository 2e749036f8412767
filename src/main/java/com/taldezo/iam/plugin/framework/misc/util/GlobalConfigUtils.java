package com.taldezo.iam.plugin.framework.misc.util;

import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Utility methods for querying information from plugin metadata and gaining information about
 * global config references used by property fields.
 */
public final class GlobalConfigUtils {

    private GlobalConfigUtils() {}


    /**
     * @return set of names of global config entries for the given plugin type
     */
    public static Set<String> getGlobalReferencesForPlugin(Class<?> pluginClass) {
        // Copied into a set, so several properties sharing one global entry yield that name once.
        return new HashSet<>(getPropertyToGlobalReferenceMap(pluginClass).values());
    }


    /**
     * @return name of the global config entry for the given property field
     */
    public static Optional<String> getGlobalReferenceForPluginProperty(Class<?> pluginClass, String propertyName) {
        // Empty when the property has no global reference, is not a PluginProperty field, or the
        // class fails to load.
        return Optional.ofNullable(getPropertyToGlobalReferenceMap(pluginClass).get(propertyName));
    }


    /**
     * Computes map: property name -> global config entry for the given plugin type
     */
    public static Map<String, String> getPropertyToGlobalReferenceMap(Class<?> pluginClass) {
        try {
            Map<String, String> fieldToReference = new HashMap<>();
            for (Field field : PluginClassCache.collectAllAnnotatedFields(pluginClass, PluginProperty.class)) {
                PluginProperty annotation = field.getAnnotation(PluginProperty.class);
                // Fields whose annotation carries no global reference are left out of the map.
                if (PluginPropertyValueReader.hasGlobalReference(annotation)) {
                    fieldToReference.put(field.getName(), annotation.globalPluginReference());
                }
            }
            return fieldToReference;
        } catch (PluginClassLoadingException e) {
            // A class that cannot be loaded counts as having no global references; this map is
            // immutable, unlike the normal HashMap result.
            return Collections.emptyMap();
        }
    }
}
