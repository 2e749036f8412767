/*
 * Decides whether two property configurations are equal and, if they are not, builds a message
 * saying why. internalAreEqual first requires both to have the exact same runtime class and the
 * same optional variable. It then dispatches on the concrete type. Simple and simple-list values
 * are compared in this class, while plugin, plugin-map and plugin-list values go to
 * PluginConfigurationChecker, MapToPluginConfigChecker and PluginListConfigChecker. The
 * CheckerOptions given at construction are passed unchanged to each nested checker, so a choice
 * such as ignoring UUIDs applies through the whole nested tree. Every step returns at the first
 * difference it finds.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

public final class PropertyConfigurationChecker extends AbstractNullAwareChecker<PropertyConfiguration> {
    /**
     * Held only to hand to the nested checkers; no comparison in this class reads it directly.
     */
    private final CheckerOptions checkerOptions;

    /**
     * Default checker for {@link PropertyConfiguration}, which performs all checks.
     */
    public static PropertyConfigurationChecker propertyConfigurationCheckerWithAllChecks() {
        return new PropertyConfigurationChecker(CheckerOptions.checkAll());
    }

    /**
     * Default checker for {@link PropertyConfiguration}, which ignores UUIDs.
     */
    public static PropertyConfigurationChecker propertyConfigurationCheckerWithoutUuid() {
        return new PropertyConfigurationChecker(CheckerOptions.ignoreUuids());
    }

    @Override // NOPMD iterate throughput all conditions
    protected EqualityDescription internalAreEqual(PropertyConfiguration t1, PropertyConfiguration t2) {
        // This is an exact class comparison, so a subclass instance never equals an instance of
        // its parent type. Passing it also guarantees that every cast of t2 below matches the cast
        // applied to t1.
        if (t1.getClass() != t2.getClass()) {
            return EqualityDescription.nonEqualResult(String.format(
                    "Property %s does not have same type: %s vs. %s",
                    t1.getName(), t1.getClass().getSimpleName(), t2.getClass().getSimpleName()));
        }

        if (!t1.getVariable().equals(t2.getVariable())) {
            return EqualityDescription.nonEqualResult(String.format(
                    "Property %s has different variables: %s vs. %s",
                    t1.getName(),
                    t1.getVariable().map(ConfigurationVariable::name).map(n -> "\"" + n + "\"")
                            .orElse("<none>"),
                    t2.getVariable().map(ConfigurationVariable::name).map(n -> "\"" + n + "\"")
                            .orElse("<none>")));
        }
        // The first matching instanceof wins. If one of these types extends another, the order of
        // these checks decides which comparison runs.
        if (t1 instanceof SimplePropertyConfiguration) {
            return areSimplePropertyEqual((SimplePropertyConfiguration) t1,
                    (SimplePropertyConfiguration) t2);
        }
        if (t1 instanceof SimpleListPropertyConfiguration) {
            return areSimpleListPropertyEqual((SimpleListPropertyConfiguration) t1,
                    (SimpleListPropertyConfiguration) t2);
        }
        if (t1 instanceof PluginPropertyConfiguration) {
            return arePluginPropertyEqual((PluginPropertyConfiguration) t1, (PluginPropertyConfiguration) t2);
        }
        if (t1 instanceof PluginMapPropertyConfiguration) {
            return arePluginMapPropertyEqual((PluginMapPropertyConfiguration) t1,
                    (PluginMapPropertyConfiguration) t2);
        }
        if (t1 instanceof PluginListPropertyConfiguration) {
            return arePluginListPropertiesEqual((PluginListPropertyConfiguration) t1,
                    (PluginListPropertyConfiguration) t2);
        }
        // A class outside the five handled ones is always reported as different, even when both
        // sides hold the same content.
        return EqualityDescription.nonEqualResult(String.format("unknown type %s", t1.getClass()));
    }

    private EqualityDescription arePluginMapPropertyEqual(PluginMapPropertyConfiguration ps1,
                                                          PluginMapPropertyConfiguration ps2) {
        // A fresh nested checker is built on each call, and the comparison of the map values is
        // delegated to it entirely.
        return new MapToPluginConfigChecker(checkerOptions).areEqual(ps1.getValue(), ps2.getValue());
    }

    private EqualityDescription arePluginPropertyEqual(PluginPropertyConfiguration p1,
                                                       PluginPropertyConfiguration p2) {
        return new PluginConfigurationChecker(checkerOptions).areEqual(p1.getValue(), p2.getValue());
    }

    private EqualityDescription areSimpleListPropertyEqual(SimpleListPropertyConfiguration l1,
                                                           SimpleListPropertyConfiguration l2) {
        // Objects.equals treats two null values as equal and a single null as unequal.
        if (!Objects.equals(l1.getValue(), l2.getValue())) {
            return EqualityDescription
                    .nonEqualResult(String.format(
                            "Simple property list values for property \"%s\" do not match: %s vs. %s",
                            l1.getName(), l1.getValue(), l2.getValue()));
        }
        return EqualityDescription.equalResult();
    }

    private EqualityDescription areSimplePropertyEqual(SimplePropertyConfiguration t1, SimplePropertyConfiguration t2) {
        // The flag is checked before the values, so a scrambled and a plain property never match
        // even if they decode to the same text.
        if (t1.isScrambled() != t2.isScrambled()) {
            return EqualityDescription
                    .nonEqualResult(String.format(
                            "Simple property scramble flag do not match: %b vs. %b",
                            t1.isScrambled(), t2.isScrambled()));
        }

        // Both IDs are Optionals, so two absent IDs match. An absent ID prints as "null" in the
        // message.
        if (!t1.getExternalStorageId().equals(t2.getExternalStorageId())) {
            return EqualityDescription.nonEqualResult(String.format(
                    "Simple property external storage IDs do not match: \"%s\" vs. \"%s\"",
                    t1.getExternalStorageId().orElse("null"), t2.getExternalStorageId().orElse("null")));
        }

        // Values are compared in decoded form, so two scrambled values with different stored text
        // still match when they decode to the same string.
        try {
            String value1 = getUnscrambledValue(t1);
            String value2 = getUnscrambledValue(t2);

            if (!Objects.equals(value1, value2)) {
                return EqualityDescription
                        .nonEqualResult(String.format(
                                "Simple property values for property '%s' do not match: %s vs. %s",
                                t1.getName(), value1, value2));
            }
        } catch (InitializeException e1) { // NOPMD // NOSONAR
            return EqualityDescription.nonEqualResult("Could not unscramble scrambled SimplePropertyConfiguration.");
        }
        return EqualityDescription.equalResult();
    }

    /**
     * Decodes the value only when the scramble flag is set; otherwise the stored value is returned
     * as is.
     */
    private String getUnscrambledValue(SimplePropertyConfiguration prop) throws InitializeException {
        if (prop.isScrambled()) {
            return PropertyExternalFileUtils.unscrambleString(prop.getValue());
        }
        return prop.getValue();
    }

    private EqualityDescription arePluginListPropertiesEqual(PluginListPropertyConfiguration ps1,
                                                             PluginListPropertyConfiguration ps2) {
        return new PluginListConfigChecker(checkerOptions).areEqual(ps1.getValue(), ps2.getValue());
    }

    @SuppressFBWarnings(justification = "generated code")
    public PropertyConfigurationChecker(CheckerOptions checkerOptions) {
        this.checkerOptions = checkerOptions;
    }
}
