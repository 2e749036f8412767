package com.taldezo.iam.plugin.framework.domain.model.variable;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.CombiningWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationEnvironmentGlobalPluginWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationEnvironmentPropertiesWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ParentWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.taldezo.iam.plugin.framework.misc.config.SubtreeWalker;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

/**
 * Resolves configuration properties values which are defined as variables.
 * During the resolving, it also stores resolved/unresolved variables to be added into an audit entry.
 * <p>
 *     Values are resolved by variableResolver, which provides functionality of retrieving value for a variable.
 *     {@link PluginConfiguration} values are resolved by pluginResolver, which tries to find a plugin with given name,
 *     throws exception when any of the required plugins cannot be found.
 * </p>
 */
public final class ConfigVariablesResolver {

    /**
     * Maps a plugin display name to its configuration. An empty result makes variable resolution
     * fail with a FailureException.
     */
    private final Function<String, Optional<PluginConfiguration>> pluginResolver;
    /**
     * Maps a variable name to its raw value. Empty means the variable is unresolved.
     */
    private final Function<String, Optional<String>> variableResolver;

    /**
     * Keyed by name together with the secure flag. The same name can therefore appear twice, once
     * per flag value.
     */
    private final Map<ConfigurationVariable, String> resolvedVariables = new HashMap<>();
    /**
     * Unresolved variables use name with their secure flag always set to false.
     */
    private final Set<ConfigurationVariable> unresolvedVariables = new HashSet<>();

    /**
     * Walks the tree config and resolves variables for all properties where variable resolution is enabled
     * in the given environment. Unresolved variables are stored into unresolvedVariables set,
     * values of resolved variables are stored into resolvedVariables map.
     * <p>
     * For each unique "variable value" is variableResolver called only once.
     * Variables resolved by variableResolver are also trimmed.
     */
    public void resolveVariables(PluginConfiguration config, ConfigurationEnvironment environment) {
        // Keep checking whole tree until no change is made, to handle case where some plugins are resolved by variables.
        boolean hasChange = true;
        // Ends because each resolved property has its variable unset and no longer reports a
        // change. Another pass is needed because resolving a plugin property can bring plugins
        // into the walked tree whose variables have not been seen yet.
        while (hasChange) {
            hasChange = false;
            // A fresh walker on every pass, because the previous pass may have changed which
            // plugins the tree reaches.
            var walker = new SubtreeWalker(config, scope(environment));
            while (walker.hasNext()) {
                for (PropertyConfiguration property : propertiesInEnvironment(walker.next(), environment)) {
                    // Uses |= rather than returning early, so every property in the pass is still
                    // visited after the first change.
                    hasChange |= resolveVariable(property);
                }
            }
        }
    }

    private static CombiningWalkerScope scope(ConfigurationEnvironment environment) {
        return CombiningWalkerScope.with()
            .scope(new ConfigurationEnvironmentPropertiesWalkerScope(environment))
            .scope(new ParentWalkerScope())
            .scope(new ConfigurationEnvironmentGlobalPluginWalkerScope(environment))
            .combine();
    }

    /**
     * Resolves variable in {@code property} by variableResolver function.
     * If the variable is resolved:
     * <ul>
     * <li>sets property value to the new value returned by variableResolver function
     * <li>sets property variable to null
     * </ul>
     * @return {@code true} if the variable was resolved, {@code false} otherwise.
     */
    private boolean resolveVariable(PropertyConfiguration property) {
        // Empty both when the property has no variable and when the variable resolves to nothing
        // or to a blank value.
        Optional<String> rawValue = property.getVariable().flatMap(this::resolveAndStoreValue);
        if (rawValue.isEmpty()) {
            // no variable or unresolved variable
            return false;
        }
        resolveVariable(property, rawValue.get());
        // Unsetting is what lets the outer loop terminate, since later passes skip this property.
        property.unsetVariable();
        return true;
    }

    private void resolveVariable(PropertyConfiguration property, String rawValue) {
        if (property instanceof SimplePropertyConfiguration p) {
            p.setValue(rawValue);
        } else if (property instanceof SimpleListPropertyConfiguration p) {
            p.setValue(parseCSV(rawValue));
        } else if (property instanceof PluginPropertyConfiguration p) {
            p.setValue(findPluginByDisplayName(rawValue));
        } else if (property instanceof PluginListPropertyConfiguration p) {
            // Drops the current directly referenced plugins first, so the variable's list replaces
            // the configured list instead of extending it.
            p.disconnectDirectlyReferenced();
            parseCSV(rawValue).stream()
                .map(this::findPluginByDisplayName)
                .forEach(p::addValueToList);
        } else if (property instanceof PluginMapPropertyConfiguration p) {
            resolvePluginMapVariable(p, parseCSV(rawValue));
        }
    }

    private void resolvePluginMapVariable(PluginMapPropertyConfiguration property, List<String> rawValues) {
        // Values come as key and plugin name pairs, e.g. "a,P1,b,P2" gives a to P1 and b to P2. An
        // odd count aborts the whole resolution.
        if (rawValues.size() % 2 != 0) {
            throw new FailureException(
                "Configuration variable for plugin map property must have an even number of values: " + rawValues);
        }
        // Existing entries are only dropped after the count check, so an odd count leaves the map
        // untouched.
        property.disconnectDirectlyReferenced();
        IntStream.range(0, rawValues.size() / 2)
            .forEach(i -> property.putPluginConfiguration(
                rawValues.get(2 * i),
                findPluginByDisplayName(rawValues.get(2 * i + 1))
            ));
    }

    private PluginConfiguration findPluginByDisplayName(String displayName) {
        return pluginResolver.apply(displayName).orElseThrow(
            () -> new FailureException(
                "Could not find plugin with display name \"" + displayName + "\" while resolving configuration variables"));
    }

    /**
     * Call {@link #variableResolver} to resolve variable into raw value without type-conversion or CSV-splitting.
     * Type-conversions are done by {@link #resolveVariable(PropertyConfiguration, String)}.
     * Value is cached, that is variableResolver is called only once for unique variable names.
     * Storage of the resolved/unresolved variable values is done here, where we can identify the variable name and
     * value properly (e.g. values of string lists are stored as CSV instead of separate values).
     */
    private Optional<String> resolveAndStoreValue(ConfigurationVariable variable) {
        // Only resolved values are cached. An unresolved variable is asked for again on every pass
        // of the outer loop.
        if (resolvedVariables.containsKey(variable)) {
            return Optional.of(resolvedVariables.get(variable));
        }
        // Blank values become empty and count as unresolved. For example, " x " is stored as "x"
        // and "  " is unresolved.
        Optional<String> value = variableResolver.apply(variable.name()).map(StringUtils::trimToNull);
        value.ifPresentOrElse(
            v -> resolvedVariables.put(variable, v),
            () -> unresolvedVariables.add(new ConfigurationVariable(variable.name(), false))
        );
        return value;
    }

    /**
     * Iff an unresolved variable exists.
     */
    public boolean hasUnresolvedVariables() {
        return !unresolvedVariables.isEmpty();
    }

    /**
     * All unresolved variables.
     */
    public Set<ConfigurationVariable> getUnresolvedVariables() {
        return Collections.unmodifiableSet(unresolvedVariables);
    }

    public boolean hasResolvedVariables() {
        return !resolvedVariables.isEmpty();
    }

    public List<ResolvedVariable> getResolvedVariables() {
        return resolvedVariables.keySet().stream()
            .map(ConfigurationVariable::name)
            .distinct()
            .sorted()
            .map(this::toResolvedVariable)
            .toList();
    }

    private ResolvedVariable toResolvedVariable(String name) {
        // If any use of the name was secure, the value is masked, even when it was also used
        // non-secure.
        if (resolvedVariables.containsKey(new ConfigurationVariable(name, true))) {
            return new ResolvedVariable(name, "***(masked)***");
        }
        String value = resolvedVariables.get(new ConfigurationVariable(name, false));
        return new ResolvedVariable(name, value);
    }

    public record ResolvedVariable(String name, String value) {}

    private static List<PropertyConfiguration> propertiesInEnvironment(PluginConfiguration config,
                                                                       ConfigurationEnvironment env) {
        return new PluginConfigurationPropertiesView(config, env)
            .inheritFromParent()
            .inheritFromCommonEnvironment()
            .getProperties()
            .allProperties()
            .toList();
    }

    /**
     * Convert rawValue to CSV-list.
     */
    private static List<String> parseCSV(String rawValue) {
        // Uses the default CSV quoting, e.g. "\"a,b\",c" gives ["a,b", "c"].
        try (CSVParser parser = CSVParser.parse(rawValue, CSVFormat.DEFAULT)) {
            // Only the first line is used. For example, "a,b\nc" gives [a, b].
            CSVRecord firstRecord = parser.getRecords().getFirst();
            return firstRecord.toList();
        } catch (IOException e) {
            throw new FailureException("Unexpected multi-variable value for a configuration variable: " + rawValue);
        }
    }

    @SuppressFBWarnings(justification = "generated code")
    public ConfigVariablesResolver(Function<String, Optional<PluginConfiguration>> pluginResolver, Function<String, Optional<String>> variableResolver) {
        this.pluginResolver = pluginResolver;
        this.variableResolver = variableResolver;
    }
}
