/*
 * Describes one configuration change that sets a simple property to a new value. The target fields
 * go to the superclass, and only the optional new value is stored here. The nested builder
 * collects all eight arguments through chained setters, and build() passes them to the constructor
 * in a fixed order. hasSameParametersAs extends the superclass comparison with the value, so two
 * items match only when their targets and values both agree.
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.property;

import com.taldezo.iam.plugin.framework.misc.config.modification.AbstractConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

/**
 * A property modification item for changing the value of simple properties.
 */
public final class ConfigSetSimplePropertyModificationItem extends AbstractConfigModificationItem {


    /**
     * The new value for the property. It is compared with Optional.equals, so two empty values
     * match, and present values match only when the strings are equal.
     */
    private final Optional<String> value;


    /**
     * The parameter order differs from the superclass call: value sits between targetProperty and
     * targetContext here, but it is not passed to super.
     */
    public ConfigSetSimplePropertyModificationItem(String targetId,
                                                   String targetType,
                                                   String targetProperty,
                                                   Optional<String> value,
                                                   Optional<String> targetContext,
                                                   Optional<String> targetEnv,
                                                   Optional<Boolean> failOnError,
                                                   Optional<String> comment) {
        super(targetId, targetType, targetProperty, targetContext, targetEnv, failOnError, comment);
        // The Optional is stored as passed. A builder whose value(...) was never called passes
        // null here, not Optional.empty().
        this.value = value;
    }


    public Optional<String> value() {
        return value;
    }


    @Override
    public boolean hasSameParametersAs(ConfigModificationItem other) {
        // Only another instance of this final class can match. A null argument, or any other item
        // type, fails the instanceof test and returns false.
        if (other instanceof ConfigSetSimplePropertyModificationItem otherItem) {
            // For example, two items with equal target fields and values Optional.of("a") and
            // Optional.of("b") pass the superclass check, but the value check makes the result
            // false.
            return super.hasSameParametersAs(otherItem) && value.equals(otherItem.value());
        }
        return false;
    }


    @SuppressFBWarnings(justification = "generated code")
    public static ConfigSetSimplePropertyModificationItemBuilder builder() {
        return new ConfigSetSimplePropertyModificationItemBuilder();
    }


    @SuppressFBWarnings(justification = "generated code")
    public static class ConfigSetSimplePropertyModificationItemBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private String                 targetId;
        @SuppressFBWarnings(justification = "generated code")
        private String                 targetType;
        @SuppressFBWarnings(justification = "generated code")
        private String                 targetProperty;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String>       value;    // NOSONAR
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String>       targetContext;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String>       targetEnv;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<Boolean>      failOnError;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String>       comment;

        @SuppressFBWarnings(justification = "generated code")
        ConfigSetSimplePropertyModificationItemBuilder() {}

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItemBuilder targetId(String targetId) {
            this.targetId = targetId;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItemBuilder targetType(String targetType) {
            this.targetType = targetType;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItemBuilder targetProperty(String targetProperty) {
            this.targetProperty = targetProperty;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItemBuilder value(Optional<String> value) {
            this.value = value;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItemBuilder targetContext(Optional<String> targetContext) {
            this.targetContext = targetContext;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItemBuilder targetEnv(Optional<String> targetEnv) {
            this.targetEnv = targetEnv;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItemBuilder failOnError(Optional<Boolean> failOnError) {
            this.failOnError = failOnError;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItemBuilder comment(Optional<String> comment) {
            this.comment = comment;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigSetSimplePropertyModificationItem build() {
            return new ConfigSetSimplePropertyModificationItem(targetId, targetType, targetProperty, value,
                    targetContext, targetEnv, failOnError, comment);
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "ConfigSetSimplePropertyModificationItem.ConfigSetSimplePropertyModificationItemBuilder(targetId="
                    + targetId + ", targetType=" + targetType + ", targetProperty=" + targetProperty + ", value="
                    + value + ", targetContext=" + targetContext + ", targetEnv=" + targetEnv + ", failOnError="
                    + failOnError + ", comment=" + comment + ")";
        }
    }
}
