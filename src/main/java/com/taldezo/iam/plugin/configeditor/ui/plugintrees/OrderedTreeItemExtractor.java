package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.property.PluginConfigurationProperties;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.ConfigurablePropertyFactory;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.EqualsAndHashCode;
import lombok.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides an ordered list of the properties of a {@link MutablePluginConfiguration} in the order as specified within the
 * {@link com.taldezo.iam.plugin.api.annotation.config.Groups}, {@link GroupProperty} and {@code DisplayName}
 * annotations
 */
public class OrderedTreeItemExtractor {

    private final MutablePluginConfiguration pluginConfiguration;

    private final ConfigurationEnvironment environment;

    /**
     * @param pluginConfiguration
     *      The pluginConfiguration for which the order properties should be extracted.
     */
    public OrderedTreeItemExtractor(MutablePluginConfiguration pluginConfiguration, ConfigurationEnvironment environment) {
        this.pluginConfiguration = pluginConfiguration;
        this.environment = environment;
    }

    /**
     * Creates and returns a sorted List (Sequence) of propertyNames based on the grouping of the
     * various properties and their defining sequence.
     *
     * The resulting List contains first all properties which are not part of any group and are matched up with annotated
     * properties in the plugin, followed by all properties per group as defined in the groupSequence.
     * No properties are omitted from the list, there will be at least slots available for all defined plugin properties
     * (unmatched are also created from auto generated properties).
     *
     * @param context
     *      the context for which properties are evaluated
     * @return the according PropertyWithDisplayName objects in order
     */
    public List<PropertyWithDisplayName> extractOrderedPropertiesWithDisplayName(ConfigurationContext context) {
        return bucketSortProperties(context);
    }

    @SuppressWarnings("java:S1126")
    /**
     * Returns the list of {@link PropertyWithDisplayName} for which properties were present in the plugin configuration.
     *
     * The result is ordered by:
     * 1. properties which are not in any group
     * 2. properties which are in groups, defined in the order they appear within the annotation.
     * 3. properties which are present within the plugin configuration but not within the context or not within any group
     *
     * Every property in the context is matched up with a config property class element
     * (defined via the {@link ConfigurableProperty}), getting its display name and group from
     * that annotated element.
     *
     * Based on the order of the context-specific properties that way evaluated, the properties from pluginConfiguration
     * are taken and added to the output. There is some fallback logic for unavailable information,
     * see code for details.
     *
     * @param context
     *      the context for which properties should be extracted
     * @return list of properties with the corresponding fields ready for display ordered as specified by annotations
     */
    private List<PropertyWithDisplayName> bucketSortProperties(ConfigurationContext context) {
        // Buckets are created before any property is added, so the insertion order of the
        // LinkedHashMap fixes the output: ungrouped first, then groups in @Groups sequence.
        // Buckets created later for undeclared groups, and the unmatched bucket, are appended
        // after these.
        OrderedPropertyGroupBuckets orderedGroupBuckets = setupOrderedPropertyGroupBuckets(getOrderedPropertyGroupAnnotationsSequence(pluginConfiguration));
        PluginConfigurationProperties properties = getEnvironmentSpecificPropertiesFromPluginConfiguration();

        // gather the used properties - initially with all of them, later the found ones will be removed,
        // leaving the remainder to _not_ be part of any group
        Collection<PropertyConfiguration> unpairedProperties = Lists.newArrayList(properties.getContextSpecificProperties(context));

        // Iteration follows the factory's order, which is kept within each bucket. If the plugin
        // class cannot be loaded, this list is empty and every property ends up in the unmatched
        // bucket.
        for (ConfigurableProperty configurableProperty : getOrderedConfigurableProperties(context)) {
            PropertyConfiguration property = properties.getProperty(configurableProperty.getConfigPropertyName(), context);
            String propertyGroupName = getPropertyGroupName(configurableProperty);
            // A configurable property with no value in this context is skipped entirely; it gets
            // no slot in any bucket.
            if (property != null) {
                String displayName = configurableProperty.getDisplayName();

                PropertyWithDisplayName propertyWithDisplayName = new PropertyWithDisplayName(displayName, property);
                if (propertyGroupName == null) {
                    orderedGroupBuckets.addPropertyWithDisplayNameToBucket(new NoGroupBucketIdentifier(), propertyWithDisplayName);
                } else {
                    orderedGroupBuckets.addPropertyWithDisplayNameToBucket(new WithGroupBucketIdentifier(propertyGroupName), propertyWithDisplayName);
                }

                // Removes by equals, only the first occurrence.
                unpairedProperties.remove(property); // matched, so no longer unpaired
            }
        }

        if (!unpairedProperties.isEmpty()) {
            // Leftovers are added after the loop, so their bucket is always created after any
            // undeclared group bucket and lands last.
            for (PropertyConfiguration propertyConfiguration : sortUnpairedProperties(unpairedProperties)) {
                // for leftover ones with no @DisplayName, use default fallback translation
                PropertyWithDisplayName unpairedProperty = new PropertyWithDisplayName(PropertyDisplayNameReader.propertyDisplayName(propertyConfiguration.getName()), propertyConfiguration);
                orderedGroupBuckets.addPropertyWithDisplayNameToBucket(new UnmatchedPropertiesGroupBucketIdentifier(), unpairedProperty);
            }
        }

        return orderedGroupBuckets.extractItems();
    }

    private PluginConfigurationProperties getEnvironmentSpecificPropertiesFromPluginConfiguration() {
        // The view includes values inherited from the parent and the common environment, not only
        // those set directly in this environment.
        return new PluginConfigurationPropertiesView(pluginConfiguration, environment).inheritFromParent().inheritFromCommonEnvironment().getProperties();
    }

    private List<ConfigurableProperty> getOrderedConfigurableProperties(ConfigurationContext context) {
        try {
            return ConfigurablePropertyFactory.getInstance().createProperties(pluginConfiguration, environment, context);
        } catch (PluginClassLoadingException e) {
            // Class loading failure is not propagated; properties still show, but with fallback
            // display names and no grouping.
            return Collections.emptyList();
        }
    }

    private OrderedPropertyGroupBuckets setupOrderedPropertyGroupBuckets(String[] orderedPropertyGroupAnnotationsSequence) {
        OrderedPropertyGroupBuckets newGroupBuckets = new OrderedPropertyGroupBuckets();
        // Registered first so ungrouped properties always come before grouped ones.
        newGroupBuckets.addPropertyGroupBucket(new NoGroupBucketIdentifier());
        // Null when the plugin has no @Groups annotation or its class could not be initialised;
        // then only the no-group bucket is pre-created.
        if (orderedPropertyGroupAnnotationsSequence != null) {
            for (String propertyGroupAnnotation : orderedPropertyGroupAnnotationsSequence) {
                // A group name listed twice keeps its first position, because LinkedHashMap.put on
                // an existing key does not change insertion order.
                newGroupBuckets.addPropertyGroupBucket(new WithGroupBucketIdentifier(propertyGroupAnnotation));
            }
        }
        return newGroupBuckets;
    }

    private Set<PropertyConfiguration> sortUnpairedProperties(Collection<PropertyConfiguration> unpairedProperties) {
        // The TreeSet compares by name only, so of several properties with the same name only the
        // first is kept.
        Set<PropertyConfiguration> sortedUnpairedProperties = new TreeSet<>(new PropertyConfigurationComparator());
        sortedUnpairedProperties.addAll(unpairedProperties);
        return sortedUnpairedProperties;
    }

    /**
     * Returns null, not an empty array, when no annotation is present or initialisation fails.
     */
    private String[] getOrderedPropertyGroupAnnotationsSequence(MutablePluginConfiguration pluginConfiguration) {
        String[] groupSequence = null;
        try {
            Class<?> pluginClass = pluginConfiguration.getPluginClass();
            if (pluginClass != null) {
                Groups groupsAnnotation = pluginClass.getAnnotation(Groups.class);
                if (groupsAnnotation != null) {
                    groupSequence = groupsAnnotation.groupSequence();
                }
            }
        }
        catch (InitializeException e) {
            // we only want the groups...
            // so although it's unexpected, we can handle this situation
        }
        return groupSequence;
    }

    private String getPropertyGroupName(ConfigurableProperty configurableProperty) {
        String groupAnnotation = null;
        if (configurableProperty != null) {
            GroupProperty groupPropertyAnnotation = configurableProperty.getGroupPropertyAnnotation();
            if (groupPropertyAnnotation != null) {
                groupAnnotation = groupPropertyAnnotation.groupIdentifier();
            }
        }
        return groupAnnotation;
    }

    /**
     * Lombok generates the getters, equals, hashCode and toString.
     */
    @Value
    public static class PropertyWithDisplayName {
        private final String displayName;
        private final PropertyConfiguration propertyConfiguration;
    }


    private static class OrderedPropertyGroupBucket {
        private final List<PropertyWithDisplayName> content = new ArrayList<>();

        public void add(PropertyWithDisplayName property) {
            content.add(property);
        }

        @SuppressFBWarnings(justification = "generated code")
        public List<PropertyWithDisplayName> getContent() {
            // Returns the live list, not a copy.
            return content;
        }
    }


    private interface GroupBucketIdentifier {}

    /**
     * With no fields, every instance equals every other one, so a fresh instance finds the bucket
     * registered in setup.
     */
    @EqualsAndHashCode
    private static final class NoGroupBucketIdentifier implements GroupBucketIdentifier {}

    /**
     * Equality is by group name, so a new instance with the same name finds the pre-created
     * bucket.
     */
    @EqualsAndHashCode
    private static final class WithGroupBucketIdentifier implements GroupBucketIdentifier {
        private final String bucketIdentifier;

        public WithGroupBucketIdentifier(String bucketIdentifier) {
            this.bucketIdentifier = bucketIdentifier;
        }
    }

    /**
     * All instances are equal, so every leftover property goes into one shared bucket.
     */
    @EqualsAndHashCode
    private static final class UnmatchedPropertiesGroupBucketIdentifier implements GroupBucketIdentifier {}

    private static class OrderedPropertyGroupBuckets {
        private final Map<GroupBucketIdentifier, OrderedPropertyGroupBucket> buckets = new LinkedHashMap<>();

        public void addPropertyGroupBucket(GroupBucketIdentifier bucketIdentifier) {
            buckets.put(bucketIdentifier, new OrderedPropertyGroupBucket());
        }

        /**
         * An unknown identifier gets a new bucket appended at the end, so undeclared groups appear
         * after declared ones in order of first use.
         */
        public void addPropertyWithDisplayNameToBucket(GroupBucketIdentifier bucketIdentifier, PropertyWithDisplayName property) {
            OrderedPropertyGroupBucket bucket = buckets.get(bucketIdentifier);
            if (bucket != null) {
                bucket.add(property); }
            else {
                // needed because there may be _more_ groups then defined for plugins
                // may be in a situation where the annotations are not in-sync and it's illegal state
                // just forward to group without orders
                OrderedPropertyGroupBucket newGroupBucket = new OrderedPropertyGroupBucket();
                newGroupBucket.add(property);
                buckets.put(bucketIdentifier, newGroupBucket);
            }
        }

        /**
         * Buckets are flattened in insertion order; empty buckets add nothing.
         */
        public List<PropertyWithDisplayName> extractItems() {
            List<PropertyWithDisplayName> items = new ArrayList<>();
            for (OrderedPropertyGroupBucket propertyGroupBucket : buckets.values()) {
                items.addAll(propertyGroupBucket.getContent());
            }

            return items;
        }
    }

    private static class PropertyConfigurationComparator implements Comparator<PropertyConfiguration> {
        @Override
        public int compare(PropertyConfiguration o1, PropertyConfiguration o2) {
            // String.compareTo is case-sensitive: "Zeta" sorts before "alpha".
            return o1.getName().compareTo(o2.getName());
        }
    }
}
