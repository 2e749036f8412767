/*
 * Holds the parameters for inserting one string value into a list property of a target plugin,
 * together with where in that list it goes, on top of the target coordinates kept by the base
 * class. The class only stores these values and compares items; it does not change any
 * configuration itself. Construction is package-private, so outside the package the nested builder
 * is the only way to create one. The builder collects values in any order and passes them on
 * unchecked at build().
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.property;

import com.taldezo.iam.plugin.framework.misc.config.modification.AbstractConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigInsertionPosition;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

/**
 * Inserts a value into a simple Array property:
 *
 * <pre>
 * target-type: oauth2-access-token-issuing-component
 * target-id: default
 * target-property: token-preparatoin-list
 * value: internal-preparation
 * </pre>
 */
public final class ConfigInsertSimpleListElementModificationItem extends AbstractConfigModificationItem {

    /**
     * The element to insert; compared with String.equals, so a null value makes
     * hasSameParametersAs throw when this item is the receiver.
     */
    private final String                     value;
    /**
     * Where the value goes, as one of the four ConfigInsertionPosition records; record equality
     * makes two positions equal only when both kind and component match.
     */
    private final ConfigInsertionPosition    position;

    /**
     * Package-private: code elsewhere must go through builder(). Target values and optional flags
     * pass unchanged to the base class; value and position are stored without null checks.
     */
    ConfigInsertSimpleListElementModificationItem(String targetId,
                                                  String targetPluginType,
                                                  String targetPropertyName,
                                                  String value,
                                                  ConfigInsertionPosition position,
                                                  Optional<String> targetContext,
                                                  Optional<String> targetEnvironment,
                                                  Optional<Boolean> failOnError,
                                                  Optional<String> comment) {
        super(targetId, targetPluginType, targetPropertyName, targetContext, targetEnvironment, failOnError, comment);
        this.value = value;
        this.position = position;
    }

    public String value() {
        return value;
    }

    public ConfigInsertionPosition position() {
        return position;
    }

    /**
     * Matches only another item of this exact class whose base parameters, value and position are
     * all equal. Example: positions ConfigAtIndex(2) and ConfigAtIndex(2) match, while
     * ConfigBefore("x") and ConfigAfter("x") do not, because they are different record types.
     */
    @Override
    public boolean hasSameParametersAs(ConfigModificationItem other) {
        // A null or differently typed argument returns false without reading any field.
        if (other instanceof ConfigInsertSimpleListElementModificationItem otherItem) {
            // The checks run in order and stop at the first mismatch, so value and position are
            // read only after the base comparison succeeds.
            return super.hasSameParametersAs(otherItem)
                    && value.equals(otherItem.value())
                    && position.equals(otherItem.position());
        }

        return false;
    }

    /**
     * Returns a new builder whose fields all start null.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static ConfigInsertSimpleListElementModificationItemBuilder builder() {
        return new ConfigInsertSimpleListElementModificationItemBuilder();
    }

    /**
     * Mutable, unsynchronised argument collector; fields left unset, including position and the
     * Optional fields, reach the constructor as null rather than as defaults such as ConfigAtEnd
     * or Optional.empty().
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class ConfigInsertSimpleListElementModificationItemBuilder {

        @SuppressFBWarnings(justification = "generated code")
        private String targetId;

        @SuppressFBWarnings(justification = "generated code")
        private String targetType;

        @SuppressFBWarnings(justification = "generated code")
        private String targetProperty;

        @SuppressFBWarnings(justification = "generated code")
        private String value;

        @SuppressFBWarnings(justification = "generated code")
        private ConfigInsertionPosition position;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> targetContext;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> targetEnv;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<Boolean> failOnError;

        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> comment;

        /**
         * Package-private, so outside callers obtain a builder through builder() only.
         */
        @SuppressFBWarnings(justification = "generated code")
        ConfigInsertSimpleListElementModificationItemBuilder() {

        }

        /**
         * Each setter stores its argument and returns this builder for chaining; a repeated call
         * keeps the last value.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder targetId(String targetId) {
            this.targetId = targetId;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder targetType(String targetType) {
            this.targetType = targetType;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder targetProperty(String targetProperty) {
            this.targetProperty = targetProperty;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder value(String value) {
            this.value = value;
            return this;
        }

        /**
         * Accepts any ConfigInsertionPosition variant; an index is not checked against any list
         * size here.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder position(ConfigInsertionPosition position) {
            this.position = position;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder targetContext(Optional<String> targetContext) {
            this.targetContext = targetContext;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder targetEnv(Optional<String> targetEnv) {
            this.targetEnv = targetEnv;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder failOnError(Optional<Boolean> failOnError) {
            this.failOnError = failOnError;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItemBuilder comment(Optional<String> comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Passes targetType as targetPluginType and targetEnv as targetEnvironment, in the
         * constructor's order; each call yields a new item from the current builder state.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ConfigInsertSimpleListElementModificationItem build() {
            return new ConfigInsertSimpleListElementModificationItem(this.targetId, this.targetType, this.targetProperty, this.value, this.position, this.targetContext, this.targetEnv, this.failOnError, this.comment);
        }

        /**
         * The position prints through the record's generated toString, so ConfigAtIndex(2) appears
         * as ConfigAtIndex[index=2]; unset fields print as "null".
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "ConfigInsertSimpleListElementModificationItem.ConfigInsertSimpleListElementModificationItemBuilder(targetId="
                   + this.targetId
                   + ", targetType="
                   + this.targetType
                   + ", targetProperty="
                   + this.targetProperty
                   + ", value="
                   + this.value
                   + ", position="
                   + this.position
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
