/*
 * Decides whether two plugin configurations match and explains the first mismatch. Cheap scalar
 * checks run first in a fixed order: class, synthetic flag, display name, optional comment, plugin
 * class name, optional UUID and parent presence. The parent chain is then compared by recursing
 * through areEqual. Finally, compareProperties walks environments, contexts and property names
 * before handing each property pair to a PropertyConfigurationChecker. Every step stops at the
 * first difference, and this class's own messages name the left configuration's plugin class and
 * display name. The factories preset the options either to check everything or to skip UUIDs.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.property.PluginConfigurationProperties;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.Strings;

@RequiredArgsConstructor
public final class PluginConfigurationChecker extends AbstractNullAwareChecker<PluginConfiguration> {

    /**
     * Decides whether comments and UUIDs are compared; the same options are also passed to each
     * PropertyConfigurationChecker.
     */
    private final CheckerOptions checkerOptions;

    public static PluginConfigurationChecker pluginConfigurationCheckerWithAllChecks() {
        return new PluginConfigurationChecker(CheckerOptions.checkAll());
    }

    public static PluginConfigurationChecker pluginConfigurationCheckerWithoutUuid() {
        return new PluginConfigurationChecker(CheckerOptions.ignoreUuids());
    }

    @Override
    protected EqualityDescription internalAreEqual(final PluginConfiguration t1,
                                                   final PluginConfiguration t2) {

        // The exact runtime class must match, so an instance of a subclass never equals an
        // instance of its parent class.
        if (!t1.getClass().equals(t2.getClass())) {
            return notEqual("Classes", t1, t1.getClass().getName(), t2.getClass().getName());
        }

        if (t1.isSynthetic() != t2.isSynthetic()) {
            return notEqual("Synthetic Object Flags", t1,
                    Boolean.toString(t1.isSynthetic()),
                    Boolean.toString(t2.isSynthetic())
            );
        }

        // Strings.CS compares case-sensitively and treats two nulls as equal.
        if (!Strings.CS.equals(t1.getPluginDisplayName(), t2.getPluginDisplayName())) {
            return notEqual("Identifiers", t1, t1.getPluginDisplayName(), t2.getPluginDisplayName());
        }

        if (checkerOptions.checkComments() && !Strings.CS.equals(t1.getComment(), t2.getComment())) {
            return notEqual("Comments", t1, t1.getComment(), t2.getComment());
        }

        if (!Strings.CS.equals(t1.getPluginClassName(), t2.getPluginClassName())) {
            return notEqual("PluginClasses", t1, t1.getPluginClassName(), t2.getPluginClassName());
        }

        // UUIDs are compared only when the option is on and neither side is synthetic. The
        // synthetic flags already match here, so two synthetic configurations with different UUIDs
        // still pass.
        if (checkerOptions.checkUuids() && !t1.isSynthetic() && !t2.isSynthetic()
                && !Strings.CS.equals(t1.getUuid(), t2.getUuid())) {
            return notEqual("UUIDs", t1, t1.getUuid(), t2.getUuid());
        }

        // Presence is compared first, so a configuration with a parent and one without get a
        // Parents message rather than a null-side message.
        if (t1.hasParentConfiguration() != t2.hasParentConfiguration()) {
            return notEqual("Parents", t1,
                    Boolean.toString(t1.hasParentConfiguration()),
                    Boolean.toString(t2.hasParentConfiguration())
            );
        }

        // Recursing through areEqual gives the parents the same null handling and the full check,
        // so the whole chain of ancestors is compared before any property.
        final EqualityDescription parentEquality = areEqual(t1.getParentConfiguration(), t2.getParentConfiguration());
        if (!parentEquality.isEqual()) {
            return parentEquality;
        }

        return compareProperties(t1, t2);
    }


    /**
     * Compares the property layout per environment. Environment sets come first, then each
     * environment's contexts, then the property names per context, and finally each property's
     * configuration; the first difference wins.
     */
    private EqualityDescription compareProperties(final PluginConfiguration pluginConfig, final PluginConfiguration otherPluginConfig) {

        if (!pluginConfig.getLocallyUsedConfigurationEnvironments()
                .equals(otherPluginConfig.getLocallyUsedConfigurationEnvironments())) {
            return EqualityDescription.nonEqualResult(pluginConfig,
                    String.format("Environments do not match: %s vs %s",
                            pluginConfig.getLocallyUsedConfigurationEnvironments(),
                            otherPluginConfig.getLocallyUsedConfigurationEnvironments()));
        }

        // Iterating the left side's environments is enough, since the two sets were just found
        // equal.
        for (final ConfigurationEnvironment environment : pluginConfig.getLocallyUsedConfigurationEnvironments()) {
            // Properties are read through a PluginConfigurationPropertiesView for the given
            // environment rather than straight from the configuration.
            final PluginConfigurationProperties properties = getProperties(pluginConfig, environment);
            final PluginConfigurationProperties otherProperties = getProperties(otherPluginConfig, environment);

            final Collection<ConfigurationContext> contexts = properties.getAllConfigurationContexts();
            final Collection<ConfigurationContext> otherContexts = otherProperties.getAllConfigurationContexts();

            if (!contexts.equals(otherContexts)) {
                return EqualityDescription.nonEqualResult(pluginConfig,
                        String.format("Contexts do not match for environment %s: %s vs %s", environment.toLogString(), contexts, otherContexts));
            }

            // Name sets are checked before values, so the right side's getProperty below is asked
            // only for names it is known to have.
            for (final ConfigurationContext context : contexts) {
                final EqualityDescription propertiesEquality = validateConfigsHaveTheSameProperties(pluginConfig, properties, otherProperties, context);
                if (!propertiesEquality.isEqual()) {
                    return propertiesEquality;
                }

                for (final PropertyConfiguration propertyConfiguration : properties.getContextSpecificProperties(context)) {
                    final String name = propertyConfiguration.getName();
                    // A fresh checker per property carries the same options.
                    final EqualityDescription equalityResult = new PropertyConfigurationChecker(checkerOptions)
                            .areEqual(
                                    propertyConfiguration,
                                    otherProperties.getProperty(name, context)
                            );
                    if (!equalityResult.isEqual()) {
                        return equalityResult;
                    }
                }
            }
        }

        return EqualityDescription.equalResult();
    }

    /**
     * Builds the set of property names for one context on each side and reports names missing on
     * the right first, then those missing on the left; duplicate names collapse into one. For
     * example, left {a,b} and right {b,c} report [a] as not existing on right.
     */
    private static EqualityDescription validateConfigsHaveTheSameProperties(final PluginConfiguration pluginConfig,
                                                                            final PluginConfigurationProperties leftProperties,
                                                                            final PluginConfigurationProperties rightProperties,
                                                                            final ConfigurationContext context) {
        final Set<String> leftPropertyNames = leftProperties.getContextSpecificProperties(context).stream()
                .map(PropertyConfiguration::getName)
                .collect(Collectors.toSet());
        final Set<String> rightPropertyNames = rightProperties.getContextSpecificProperties(context).stream()
                .map(PropertyConfiguration::getName)
                .collect(Collectors.toSet());

        final List<String> propertiesOnlyInLeft = leftPropertyNames.stream().filter(name -> !rightPropertyNames.contains(name)).toList();
        if (!propertiesOnlyInLeft.isEmpty()) {
            return EqualityDescription.nonEqualResult(pluginConfig,
                    String.format("Properties %s do not exist on right",
                            propertiesOnlyInLeft
                    )
            );
        }

        final List<String> propertiesOnlyInRight = rightPropertyNames.stream().filter(name -> !leftPropertyNames.contains(name)).toList();
        if (!propertiesOnlyInRight.isEmpty()) {
            return EqualityDescription.nonEqualResult(pluginConfig,
                    String.format("Properties %s do not exist on left",
                            propertiesOnlyInRight
                    )
            );
        }
        return EqualityDescription.equalResult();
    }

    /**
     * Wraps the configuration in a view scoped to the environment and returns that view's
     * properties.
     */
    private PluginConfigurationProperties getProperties(final PluginConfiguration conf, final ConfigurationEnvironment environment) {
        return new PluginConfigurationPropertiesView(conf, environment).getProperties();
    }

    /**
     * Formats a message such as Comments not equal: "x" neq "y", then adds the plugin prefix taken
     * from the left configuration c.
     */
    private EqualityDescription notEqual(final String difference, final PluginConfiguration c, final String value1, final String value2) {
        return EqualityDescription.nonEqualResult(c, String.format("%s not equal: \"%s\" neq \"%s\"", difference, value1, value2));
    }
}
