/*
 * Checks a plugin configuration tree against the license and collects violations as
 * ConfigurationException values instead of throwing them. The recursive method walks the tree with
 * a SubtreeWalker whose scope combines environment properties, parent links and the environment's
 * global plugins, and sends each visited configuration to the per-plugin check. That check gets a
 * license introspector for the plugin class, asks the PluginClassLicenseVerifier whether the class
 * itself is covered, then compares each annotated property's required modules with the licensed
 * modules. The license, introspector factory and class verifier are set once at construction.
 */
package com.taldezo.iam.plugin.framework.domain.model.verification;

import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.verification.exception.PluginLicenseViolationException;
import com.taldezo.iam.plugin.framework.domain.model.verification.exception.PluginPropertyLicenseViolationException;
import com.taldezo.iam.plugin.framework.domain.service.introspection.PluginClassLicenseIntrospector;
import com.taldezo.iam.plugin.framework.domain.service.introspection.PluginClassLicenseIntrospectorFactory;
import com.taldezo.iam.plugin.framework.misc.config.CombiningWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationEnvironmentGlobalPluginWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationEnvironmentPropertiesWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ParentWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.taldezo.iam.plugin.framework.misc.config.SubtreeWalker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ConfigLicenseVerifierImpl implements ConfigLicenseVerifier {

    private final License license;
    private final PluginClassLicenseIntrospectorFactory introspectorFactory;
    /**
     * Decides class-level coverage only; property-level checks below compare against the license
     * directly and do not use it.
     */
    private final PluginClassLicenseVerifier pluginClassLicenseVerifier;

    public ConfigLicenseVerifierImpl(License license, PluginClassLicenseIntrospectorFactory introspectorFactory,
                                     PluginClassLicenseVerifier pluginClassLicenseVerifier) {
        // Fails fast with a NullPointerException if any collaborator is null, so later methods
        // never null-check these fields.
        Preconditions.checkNotNull(license);
        Preconditions.checkNotNull(introspectorFactory);
        Preconditions.checkNotNull(pluginClassLicenseVerifier);

        this.license = license;
        this.introspectorFactory = introspectorFactory;
        this.pluginClassLicenseVerifier = pluginClassLicenseVerifier;
    }

    @Override
    public List<ConfigurationException> getPluginConfigLicenseViolationsRecursive(PluginConfiguration rootPluginConfig,
                                                                                  ConfigurationEnvironment env,
                                                                                  ConfigurationContext configContext) {
        List<ConfigurationException> licensingErrors = Lists.newArrayList();

        // Scope is composed the same way as in ConfigVariablesResolver.scope, with the same three
        // scopes in the same order.
        CombiningWalkerScope scope = CombiningWalkerScope.with()
            .scope(new ConfigurationEnvironmentPropertiesWalkerScope(env))
            .scope(new ParentWalkerScope())
            .scope(new ConfigurationEnvironmentGlobalPluginWalkerScope(env))
            .combine();
        SubtreeWalker configSubtree = new SubtreeWalker(rootPluginConfig, scope);

        // Violations from each visited configuration are appended in walk order, so the result can
        // hold several entries for different plugins.
        while (configSubtree.hasNext()) {
            licensingErrors.addAll(getPluginConfigLicenseViolations(configSubtree.next(), env, configContext));
        }

        return licensingErrors;
    }

    @Override
    public List<ConfigurationException> getPluginConfigLicenseViolations(PluginConfiguration pluginConfig,
                                                                         ConfigurationEnvironment env,
                                                                         ConfigurationContext configContext) {
        // With the "Any" module licensed, every configuration yields an empty list, and neither
        // introspection nor the class verifier is consulted.
        if(license.getLicensedModules().contains("Any")) {
            // don't check licensing issues if the "Any" module is licensed
            return Lists.newArrayList();
        }
        PluginClassLicenseIntrospector introspector;
        try {
            // An InitializeException means the plugin class has no license metadata, so it is
            // treated as unrestricted; PluginClassLicenseVerifierImpl.getIntrospector follows the
            // same convention.
            introspector = this.introspectorFactory.create(pluginConfig.getPluginClassName());
        }
        catch(InitializeException e) { // no introspection and therefore no license information available for the
                                       // plugin
            return Lists.newArrayList();
        }

        List<ConfigurationException> licenseViolations = Lists.newArrayList();

        // Both checks always run, so one plugin can report a class violation (at most one, placed
        // first) followed by any number of property violations.
        checkIfPluginCoveredByLicense(pluginConfig, env, configContext, introspector).ifPresent(licenseViolations::add);
        licenseViolations.addAll(getPluginPropertyLicenseViolations(pluginConfig, env, configContext, introspector));

        return licenseViolations;
    }

    private Optional<PluginLicenseViolationException> checkIfPluginCoveredByLicense(PluginConfiguration pluginConfig,
                                                                                    ConfigurationEnvironment env,
                                                                                    ConfigurationContext configContext,
                                                                                    PluginClassLicenseIntrospector introspector) {
        Objects.requireNonNull(introspector);
        // The class verifier builds its own introspector for the same class name; the affiliations
        // here only feed the message. For affiliations {"A", "B"} the text ends "...: A, B." in
        // the set's iteration order.
        if(!this.pluginClassLicenseVerifier.isPluginClassCoveredByLicense(pluginConfig.getPluginClassName())) {
            String violationDescr = "Configuration of unlicensed plugin. "
                + "One of the following modules has to be licensed to use this plugin: "
                + String.join(", ", introspector.pluginLicenseModuleAffiliations()) + ".";
            return Optional.of(new PluginLicenseViolationException(pluginConfig, env, configContext, violationDescr,
                pluginConfig.getPluginClassDisplayName(), introspector.pluginLicenseModuleAffiliations()));
        }
        return Optional.empty();
    }

    private List<ConfigurationException> getPluginPropertyLicenseViolations(PluginConfiguration config,
                                                                            ConfigurationEnvironment env,
                                                                            ConfigurationContext context,
                                                                            PluginClassLicenseIntrospector introspector) {
        Objects.requireNonNull(config);
        Objects.requireNonNull(introspector);

        // Keys are property names and values are the modules, any one of which permits configuring
        // that property; properties absent from this map are never checked.
        Map<String, String[]> propertyLicenseAffiliations = introspector.propertyLicenseModuleAffiliations();
        List<ConfigurationException> licenseViolations = Lists.newArrayList();

        for(Map.Entry<String, String[]> propertyLicenseAffiliationEntry : propertyLicenseAffiliations.entrySet()) {
            String propertyName = propertyLicenseAffiliationEntry.getKey();
            String[] requiredLicenseModules = propertyLicenseAffiliationEntry.getValue();
            // The property is looked up through a view that adds parent and common-environment
            // inheritance, so a value not set directly on this configuration can still be found
            // and checked.
            PropertyConfiguration property = new PluginConfigurationPropertiesView(config, env)
                .inheritFromParent()
                .inheritFromCommonEnvironment()
                .getProperties().getProperty(propertyName, context);
            // A property that cannot be found counts the same as one with no value and is skipped.
            Object value = property != null ? property.getValue() : null;
            // Only set values are checked, and a PluginConfiguration value that is synthetic is
            // also skipped.
            if (value != null &&
                    (!(value instanceof PluginConfiguration) || !((PluginConfiguration)value).isSynthetic())) {

                ImmutableSet<String> propertyLicenseRestrictions = ImmutableSet.copyOf(requiredLicenseModules);
                // A violation arises only when no required module is licensed. Example: required
                // {"X", "Y"} with licensed {"Y"} intersects to {"Y"}, so no violation; with
                // licensed {"Z"} the intersection is empty and a violation is added.
                if(Sets.intersection(propertyLicenseRestrictions, license.getLicensedModules()).isEmpty()) {
                    String violationDescr = "Configuration of unlicensed plugin property. "
                        + "One of the following modules has to be licensed to configure this plugin property: "
                        + String.join(", ", requiredLicenseModules);
                    // The exception carries the property name and the required modules, so callers
                    // can report which property needs which license.
                    licenseViolations.add(new PluginPropertyLicenseViolationException(config, env, context,
                        violationDescr, propertyName, requiredLicenseModules));
                }
            }
        }

        return licenseViolations;
    }
}
