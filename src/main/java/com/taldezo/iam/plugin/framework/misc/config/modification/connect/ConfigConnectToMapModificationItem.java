/*
 * Holds the parameters for linking a source plugin id into a map property of a target plugin under
 * a given key, on top of the target coordinates kept by the base class. Nothing here applies the
 * change; the class only stores the values, exposes them, and decides whether two items describe
 * the same change through hasSameParametersAs. Instances come from the public constructor or from
 * the nested builder, which gathers values in any order and passes them to the constructor in one
 * call without checking them. The source id is the one mutable value, so the result of a
 * comparison depends on when it is made.
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.connect;

import com.taldezo.iam.plugin.framework.misc.config.modification.AbstractConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

/**
 * connects a plugin for a simple string map for a given plugin type
 *
 * <pre>
 * target-id: authentication-prep
 * target-type: idp-cookie-authentication-preparation-list-item
 * target-property: name-mapping
 * key: connectedMapKey
 * fail-on-error: true
 * target-context: context1
 * target-environment: environment
 * comment: comment
 * </pre>
 */
public final class ConfigConnectToMapModificationItem extends AbstractConfigModificationItem implements ConfigConnectModificationItem {

    /**
     * Left non-final because setSourceId may replace it after construction; hasSameParametersAs
     * reads the current value, so a replacement changes which items count as equal.
     */
    private String sourceId;

    /**
     * Set once from the constructor and compared by hasSameParametersAs; a null key makes that
     * comparison throw NullPointerException when this item is the receiver.
     */
    private final String key;

    /**
     * Public, unlike the package-private constructors of the other modification items, so callers
     * outside the package may build one without the builder. The four target values and the
     * optional flags go straight to the base class; sourceId and key are stored without any null
     * or empty check.
     */
    public ConfigConnectToMapModificationItem(String sourceId,
                                              String targetId,
                                              String targetPluginType,
                                              String targetPropertyName,
                                              String key,
                                              Optional<String> targetContext,
                                              Optional<String> targetEnvironment,
                                              Optional<Boolean> failOnError,
                                              Optional<String> comment) {
        super(targetId, targetPluginType, targetPropertyName, targetContext, targetEnvironment, failOnError, comment);
        this.sourceId = sourceId;
        this.key = key;
    }

    /**
     * Returns whatever value the last setSourceId call stored, or the constructor argument if
     * setSourceId was never called.
     */
    @Override
    public String sourceId() {
        return sourceId;
    }

    /**
     * Replaces the source id in place on this shared instance; any holder of the item sees the new
     * value at once, including later equality checks.
     */
    @Override
    public void setSourceId(String newSourceId) {
        this.sourceId = newSourceId;
    }

    /**
     * Not part of the implemented interface as shown; it is read by hasSameParametersAs on the
     * other item.
     */
    public String key() {
        return key;
    }

    /**
     * Two items match only when both are this exact class, the base-class parameters match, and
     * sourceId and key are equal by String.equals. Example: same target and sourceId "a" but keys
     * "k1" and "k2" gives false; a different item type gives false without reaching the base
     * comparison.
     */
    @Override
    public boolean hasSameParametersAs(ConfigModificationItem other) {
        // A null argument fails the instanceof test and falls through to false instead of
        // throwing.
        if (other instanceof ConfigConnectToMapModificationItem otherItem) {
            // The base comparison runs first, so a mismatch on target values returns false before
            // sourceId or key are read; a null sourceId or key on this item throws only once the
            // base comparison has passed.
            return super.hasSameParametersAs(otherItem)
                    && (sourceId.equals(otherItem.sourceId()))
                    && (key.equals(otherItem.key()));
        }

        return false;
    }

    /**
     * Each call hands back a new builder with every field null, so builders are not shared between
     * callers.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static ConfigConnectToMapModificationItemBuilder builder() {
        return new ConfigConnectToMapModificationItemBuilder();
    }

    /**
     * Mutable, unsynchronised collector of constructor arguments; any field never set is passed to
     * the constructor as null, including the Optional fields, which are not defaulted to
     * Optional.empty().
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class ConfigConnectToMapModificationItemBuilder {

        @SuppressFBWarnings(justification = "generated code")
        private String sourceId;

        @SuppressFBWarnings(justification = "generated code")
        private String targetId;

        @SuppressFBWarnings(justification = "generated code")
        private String targetType;

        @SuppressFBWarnings(justification = "generated code")
        private String targetProperty;

        @SuppressFBWarnings(justification = "generated code")
        private String key;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> targetContext;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> targetEnv;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<Boolean> failOnError;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> comment;

        /**
         * Package-private, so code outside this package reaches the builder only through
         * builder().
         */
        @SuppressFBWarnings(justification = "generated code")
        ConfigConnectToMapModificationItemBuilder() {

        }

        /**
         * Each setter stores its argument and returns the same builder for chaining; setting a
         * field twice keeps only the last value.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder sourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        /**
         * Stored under the same name and passed as the constructor's targetId.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder targetId(String targetId) {
            this.targetId = targetId;
            return this;
        }

        /**
         * Passed to the constructor as targetPluginType.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder targetType(String targetType) {
            this.targetType = targetType;
            return this;
        }

        /**
         * Passed to the constructor as targetPropertyName.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder targetProperty(String targetProperty) {
            this.targetProperty = targetProperty;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder key(String key) {
            this.key = key;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder targetContext(Optional<String> targetContext) {
            this.targetContext = targetContext;
            return this;
        }

        /**
         * Passed to the constructor as targetEnvironment.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder targetEnv(Optional<String> targetEnv) {
            this.targetEnv = targetEnv;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder failOnError(Optional<Boolean> failOnError) {
            this.failOnError = failOnError;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItemBuilder comment(Optional<String> comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Maps the builder's names onto the constructor's parameter order: targetType becomes
         * targetPluginType and targetEnv becomes targetEnvironment. Each call creates a new item
         * from the builder's current state, so one builder can produce several items.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigConnectToMapModificationItem build() {
            return new ConfigConnectToMapModificationItem(this.sourceId, this.targetId, this.targetType, this.targetProperty, this.key, this.targetContext, this.targetEnv, this.failOnError, this.comment);
        }

        /**
         * Lists every field in declaration order; a null field prints as "null" and a set Optional
         * prints through its own toString.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "ConfigConnectToMapModificationItem.ConfigConnectToMapModificationItemBuilder(sourceId="
                   + this.sourceId
                   + ", targetId="
                   + this.targetId
                   + ", targetType="
                   + this.targetType
                   + ", targetProperty="
                   + this.targetProperty
                   + ", key="
                   + this.key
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
