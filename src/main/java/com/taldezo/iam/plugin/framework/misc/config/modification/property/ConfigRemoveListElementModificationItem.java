/*
 * Holds the parameters for deleting one element from a list property of a target plugin, with the
 * element chosen by index or by value, on top of the target coordinates kept by the base class.
 * The class only stores and compares these values; applying the deletion is left to other code.
 * Construction is package-private, so outside the package items come from the nested builder,
 * which forwards its collected values unchecked at build().
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.property;

import com.taldezo.iam.plugin.framework.misc.config.modification.AbstractConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

/**
 * Removes an element, given by index or by value, from a simple Array property:
 *
 * <pre>
 * target-type: oauth2-access-token-issuing-component
 * target-id: configurable-oauth-2
 * target-property: scope-settings-preparation-list
 * value: configurable-scopes
 * target-context: context1
 * target-environment: environment
 * comment: comment
 * fail-on-error: true
 * </pre>
 */
public final class ConfigRemoveListElementModificationItem extends AbstractConfigModificationItem {

    /**
     * Either a ConfigByIndex or a ConfigByValue; which kind it is decides how the element is
     * identified, and that kind takes part in equality.
     */
    private final ConfigDeletionTarget deletionTarget;

    /**
     * Package-private: callers elsewhere use builder(). The deletion target is stored without a
     * null check, and the remaining arguments go unchanged to the base class.
     */
    ConfigRemoveListElementModificationItem(String targetId,
                                            String targetPluginType,
                                            String targetPropertyName,
                                            ConfigDeletionTarget deletionTarget,
                                            Optional<String> targetContext,
                                            Optional<String> targetEnvironment,
                                            Optional<Boolean> failOnError,
                                            Optional<String> comment) {
        super(targetId, targetPluginType, targetPropertyName, targetContext, targetEnvironment, failOnError, comment);
        this.deletionTarget = deletionTarget;
    }

    public ConfigDeletionTarget deletionTarget() {
        return deletionTarget;
    }

    /**
     * Matches only another item of this exact class with equal base parameters and an equal
     * deletion target. Example: ConfigByIndex(0) and ConfigByValue("0") never match, since they
     * are different record types, while two ConfigByValue("x") do.
     */
    @Override
    public boolean hasSameParametersAs(ConfigModificationItem other) {
        // A null or differently typed argument returns false; the deletion target is read only
        // after the base comparison succeeds, and a null deletion target on this item then throws
        // NullPointerException.
        if (other instanceof ConfigRemoveListElementModificationItem otherItem) {
            return super.hasSameParametersAs(otherItem) &&
                    deletionTarget.equals(otherItem.deletionTarget());
        }

        return false;
    }

    /**
     * Returns a new builder whose fields all start null.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static ConfigRemoveListElementModificationItemBuilder builder() {
        return new ConfigRemoveListElementModificationItemBuilder();
    }

    /**
     * Mutable, unsynchronised argument collector; unset fields, including deletionTarget and the
     * Optional fields, reach the constructor as null.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class ConfigRemoveListElementModificationItemBuilder {

        @SuppressFBWarnings(justification = "generated code")
        private String targetId;

        @SuppressFBWarnings(justification = "generated code")
        private String targetType;

        @SuppressFBWarnings(justification = "generated code")
        private String targetProperty;

        @SuppressFBWarnings(justification = "generated code")
        private ConfigDeletionTarget deletionTarget;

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
        ConfigRemoveListElementModificationItemBuilder() {
        }

        /**
         * Each setter stores its argument and returns this builder for chaining; a repeated call
         * keeps the last value.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItemBuilder targetId(String targetId) {
            this.targetId = targetId;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItemBuilder targetType(String targetType) {
            this.targetType = targetType;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItemBuilder targetProperty(String targetProperty) {
            this.targetProperty = targetProperty;
            return this;
        }

        /**
         * The parameter is named value but sets deletionTarget; either record variant is accepted,
         * and an index is not range-checked here.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItemBuilder deletionTarget(ConfigDeletionTarget value) {
            this.deletionTarget = value;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItemBuilder targetContext(Optional<String> targetContext) {
            this.targetContext = targetContext;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItemBuilder targetEnv(Optional<String> targetEnv) {
            this.targetEnv = targetEnv;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItemBuilder failOnError(Optional<Boolean> failOnError) {
            this.failOnError = failOnError;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItemBuilder comment(Optional<String> comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Maps targetType to targetPluginType and targetEnv to targetEnvironment in the
         * constructor's order; each call creates a new item from the builder's current state.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigRemoveListElementModificationItem build() {
            return new ConfigRemoveListElementModificationItem(this.targetId,
                    this.targetType,
                    this.targetProperty,
                    this.deletionTarget,
                    this.targetContext,
                    this.targetEnv,
                    this.failOnError,
                    this.comment);
        }

        /**
         * The deletion target prints through the record's generated toString, for example
         * ConfigByIndex[index=0]; unset fields print as "null".
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "ConfigRemoveListElementModificationItem.ConfigRemoveListElementModificationItemBuilder(targetId="
                    + this.targetId
                    + ", targetType="
                    + this.targetType
                    + ", targetProperty="
                    + this.targetProperty
                    + ", deletionTarget="
                    + this.deletionTarget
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
