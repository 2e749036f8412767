/*
 * Holds the parameters for removing a whole property from a target plugin; it adds no fields of
 * its own to the target coordinates and optional flags kept by the base class. Construction is
 * package-private, so outside the package items come from the nested builder, which forwards its
 * collected values at build() without checking them. Equality depends entirely on the class and
 * the base-class parameters.
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.property;

import com.taldezo.iam.plugin.framework.misc.config.modification.AbstractConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

/**
 * Removes a property.
 * <p>
 * Use alert-settings as an example:
 * <pre>
 * target-type: oauth2-authorization-session-cookie-preparation-compnent
 * target-id: configurable-oauth-2
 * target-property: alert-settings
 * target-context: context1
 * target-environment: environment
 * comment: comment
 * fail-on-error: true
 * </pre>
 */
public final class ConfigRemovePropertyModificationItem extends AbstractConfigModificationItem {

    /**
     * Package-private: callers elsewhere use builder(). Every argument goes unchanged to the base
     * class, since this item has no state of its own.
     */
    ConfigRemovePropertyModificationItem(String targetId,
                                         String targetPluginType,
                                         String targetPropertyName,
                                         Optional<String> targetContext,
                                         Optional<String> targetEnvironment,
                                         Optional<Boolean> failOnError,
                                         Optional<String> comment) {
        super(targetId, targetPluginType, targetPropertyName, targetContext, targetEnvironment, failOnError, comment);
    }

    /**
     * With no extra fields, two items match when both are this exact class and the base parameters
     * are equal; any other item type, even one with the same target values, gives false.
     */
    @Override
    public boolean hasSameParametersAs(ConfigModificationItem other) {
        // A null argument fails the instanceof test and returns false instead of throwing.
        if (other instanceof ConfigRemovePropertyModificationItem otherItem) {
            return super.hasSameParametersAs(otherItem);
        }

        return false;
    }

    /**
     * Returns a new builder whose fields all start null.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static ConfigRemovePropertyModificationItemBuilder builder() {
        return new ConfigRemovePropertyModificationItemBuilder();
    }

    /**
     * Mutable, unsynchronised argument collector; fields left unset, including the Optional ones,
     * reach the constructor as null rather than Optional.empty().
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class ConfigRemovePropertyModificationItemBuilder {

        @SuppressFBWarnings(justification = "generated code")
        private String targetId;

        @SuppressFBWarnings(justification = "generated code")
        private String targetType;

        @SuppressFBWarnings(justification = "generated code")
        private String targetProperty;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> targetContext;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> targetEnv;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<Boolean> failOnError;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> comment;

        /**
         * Package-private, so outside callers obtain a builder only through builder().
         */
        @SuppressFBWarnings(justification = "generated code")
        ConfigRemovePropertyModificationItemBuilder() {

        }

        /**
         * Each setter stores its argument and returns this builder for chaining; a repeated call
         * keeps only the last value.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemovePropertyModificationItemBuilder targetId(String targetId) {
            this.targetId = targetId;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemovePropertyModificationItemBuilder targetType(String targetType) {
            this.targetType = targetType;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemovePropertyModificationItemBuilder targetProperty(String targetProperty) {
            this.targetProperty = targetProperty;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemovePropertyModificationItemBuilder targetContext(Optional<String> targetContext) {
            this.targetContext = targetContext;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemovePropertyModificationItemBuilder targetEnv(Optional<String> targetEnv) {
            this.targetEnv = targetEnv;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemovePropertyModificationItemBuilder failOnError(Optional<Boolean> failOnError) {
            this.failOnError = failOnError;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemovePropertyModificationItemBuilder comment(Optional<String> comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Maps targetType to targetPluginType and targetEnv to targetEnvironment in the
         * constructor's order; each call returns a new item, so the builder may be reused.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemovePropertyModificationItem build() {
            return new ConfigRemovePropertyModificationItem(this.targetId, this.targetType, this.targetProperty, this.targetContext, this.targetEnv, this.failOnError, this.comment);
        }

        /**
         * Lists all seven fields in declaration order; unset fields print as "null", and a set
         * Optional prints through its own toString.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "ConfigRemovePropertyModificationItem.ConfigRemovePropertyModificationItemBuilder(targetId="
                   + this.targetId
                   + ", targetType="
                   + this.targetType
                   + ", targetProperty="
                   + this.targetProperty
                   + ", targetContext="
                   + this.targetContext
                   + ", targetEnv="
                   + this.targetEnv
                   + ", failOnError="
                   + this.failOnError
                   + ", comment="
                   + this.comment
                   + ")";
        }
    }
}
