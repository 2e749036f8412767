package com.taldezo.iam.plugin.framework.domain.service.introspection;

import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helps to parse plugin restrictions based on the plugin classes
 */
public final class PluginClassLicenseIntrospectorImpl implements PluginClassLicenseIntrospector {

    private final Class<?> pluginClass;
    /**
     * This annotation is read once in the constructor and is null when the class carries none.
     */
    private final PluginLicenseRestriction pluginLicenseRestrictionAnnotation;

    public PluginClassLicenseIntrospectorImpl(Class<?> pluginClass) {
        // A null class fails here with a NullPointerException rather than later during
        // introspection.
        Preconditions.checkNotNull(pluginClass);
        this.pluginClass = pluginClass;
        pluginLicenseRestrictionAnnotation = this.pluginClass.getAnnotation(PluginLicenseRestriction.class);
    }

    @Override
    public Set<String> pluginLicenseModuleAffiliations() {
        if (noModuleAffiliationSpecifiedForPlugin(pluginLicenseRestrictionAnnotation)) {
            // This default applies when the annotation is missing or its tags count as empty, for
            // example moduleAffiliation {""}.
            return Set.of("AirlockIAM");
        }

        // Set.of rejects duplicate entries with IllegalArgumentException, so an annotation that
        // lists the same module twice fails here.
        return Set.of(pluginLicenseRestrictionAnnotation.moduleAffiliation());
    }

    @Override
    public Map<String, String[]> propertyLicenseModuleAffiliations() {
        try {
            Map<String, String[]> propertyLicenseAffiliations = new HashMap<>();
            // Every field returned gets a map entry, whether or not it is annotated.
            for (Field property : PluginClassCache.collectAllFields(pluginClass)) {
                property.setAccessible(true);

                determineLicenseAffiliationForProperty(propertyLicenseAffiliations, property);
            }
            return propertyLicenseAffiliations;
        } catch (PluginClassLoadingException e) {
            // If collecting the fields fails, the result is an empty, immutable map instead of an
            // exception; on success the map is a mutable HashMap.
            return Collections.emptyMap();
        }
    }

    private void determineLicenseAffiliationForProperty(Map<String, String[]> propertyLicenseAffiliations,
                                                        Field property) {
        PluginPropertyLicenseRestriction licenseRestriction = property
                .getAnnotation(PluginPropertyLicenseRestriction.class);
        if (hasLicenseRestrictionTagDefined(licenseRestriction)) {
            propertyLicenseAffiliations.put(property.getName(),
                    licenseRestriction.moduleAffiliation());
        } else {
            // A field without usable tags falls back to the same single default module that the
            // plugin-level lookup uses.
            propertyLicenseAffiliations.put(property.getName(),
                    new String[] {"AirlockIAM"});
        }
    }

    private static boolean hasLicenseRestrictionTagDefined(PluginPropertyLicenseRestriction licenseRestriction) {
        return licenseRestriction != null && !isLicenseRestrictionTagsEmpty(licenseRestriction.moduleAffiliation());
    }

    private static boolean noModuleAffiliationSpecifiedForPlugin(
            PluginLicenseRestriction pluginLicenseRestrAnnotation) {
        return pluginLicenseRestrAnnotation == null
                || isLicenseRestrictionTagsEmpty(pluginLicenseRestrAnnotation.moduleAffiliation());
    }

    /**
     * An empty tags array, or one holding only an empty string, counts as no tags specified.
     */
    private static boolean isLicenseRestrictionTagsEmpty(String[] tags) {
        // Only these two shapes count as empty; for example {"", "X"} has length 2 and counts as
        // specified.
        return tags.length == 0 || (tags.length == 1 && "".equals(tags[0]));
    }
}
