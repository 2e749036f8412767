package com.taldezo.iam.plugin.framework.domain.model.verification;

import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.domain.service.introspection.PluginClassLicenseIntrospector;
import com.taldezo.iam.plugin.framework.domain.service.introspection.PluginClassLicenseIntrospectorFactory;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A class without an introspector is treated as requiring no modules, so its plugin and properties
 * are always permitted.
 */
public class PluginClassLicenseVerifierImpl implements PluginClassLicenseVerifier {

    private final License license;
    private final PluginClassLicenseIntrospectorFactory introspectorFactory;

    public PluginClassLicenseVerifierImpl(License license, PluginClassLicenseIntrospectorFactory introspectorFactory) {
        this.license = license;
        this.introspectorFactory = introspectorFactory;
    }

    @Override
    public boolean isPluginClassCoveredByLicense(String pluginClassName) {
        // determine license modules required to use the plugin
        Set<String> requiredTags = getRequiredTagsForPluginClass(pluginClassName);
        // Checked before the license is consulted, so untagged plugins pass regardless of the
        // licensed modules.
        if (requiredTags.isEmpty()) {
            // module permitted if no license modules are annotated to a plugin
            return true;
        } else {
            Set<String> licensedModules = license.getLicensedModules();
            // "Any" covers every tagged plugin class.
            if (licensedModules.contains("Any")) {
                return true;
            }
            // license covers plugin if the plugin requires at least one of the licensed modules
            return !Sets.intersection(requiredTags, licensedModules).isEmpty();
        }
    }

    @Override
    public boolean isPropertyLicensed(String pluginClassName, String propertyName) {
        Set<String> licensedModules = license.getLicensedModules();
        if (licensedModules.contains("Any")) {
            return true;
        }
        // calculate license modules required for the property, and intersect them with the licensed modules.
        // if the intersection is not empty, then the property is covered by the license
        Set<String> requiredLicenses = getRequiredTagsForProperty(pluginClassName, propertyName);
        if (requiredLicenses.isEmpty()) {
            // module permitted if no license modules are annotated to a plugin configuration property
            return true;
        }
        // At least one shared module suffices. For example, required {A, B} with licensed {B}
        // returns true.
        return !Sets.intersection(requiredLicenses, licensedModules).isEmpty();
    }

    @Override
    public Set<String> getRequiredTagsForPluginClass(String pluginClassName) {
        // A new introspector is created on every call. Nothing is cached here.
        Optional<PluginClassLicenseIntrospector> introspector = getIntrospector(pluginClassName);

        if (introspector.isEmpty()) {
            return Collections.emptySet();
        }

        return introspector.get().pluginLicenseModuleAffiliations();
    }

    @Override
    public Set<String> getRequiredTagsForProperty(String pluginClassName, String propertyName) {
        Optional<PluginClassLicenseIntrospector> introspector = getIntrospector(pluginClassName);

        if (introspector.isEmpty()) {
            return Collections.emptySet();
        }

        Map<String, String[]> propertyTags = introspector.get().propertyLicenseModuleAffiliations();

        if (!propertyTags.containsKey(propertyName)) {
            return Collections.emptySet();
        }

        // Copies the tag array into a new set, so callers cannot change the introspector's data
        // through it.
        return Sets.newHashSet(propertyTags.get(propertyName));
    }

    private Optional<PluginClassLicenseIntrospector> getIntrospector(String pluginClassName) {
        try {
            return Optional.of(this.introspectorFactory.create(pluginClassName));
        }
        catch (InitializeException e) { // no introspection and therefore no license information available
            return Optional.empty();
        }
    }
}
