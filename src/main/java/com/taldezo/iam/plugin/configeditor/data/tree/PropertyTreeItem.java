/*
 * Label node tied to one property configuration. It keeps LabelTreeItem's label behaviour (display
 * name and parent) and adds the property configuration to equality and hashing.
 */
package com.taldezo.iam.plugin.configeditor.data.tree;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Property which is registered with the configuration tree.
 */
public class PropertyTreeItem extends LabelTreeItem {

    private final PropertyConfiguration propertyConfiguration;

    /**
     * Public constructor.
     *
     * @param propertyConfiguration The property configuration
     * @param context ConfigurationContext
     * @param displayName Display name for the property
     * @param parentIdentifier TreeItem parent
     */
    public PropertyTreeItem(PropertyConfiguration propertyConfiguration, ConfigurationContext context, String displayName,
        TreeItem<?> parentIdentifier) {
        super(displayName, parentIdentifier, context);
        // The display name becomes the label text, so it takes part in equality through the
        // superclass.
        this.propertyConfiguration = propertyConfiguration;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PropertyTreeItem)) {
            return false;
        }
        final PropertyTreeItem other = (PropertyTreeItem) o;
        // canEqual lets a further subclass refuse equality with this class, which keeps equals
        // symmetric when such a subclass adds its own fields.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        // The inherited check compares label text and parent identifiers. Only after that is the
        // property configuration compared, with two nulls counting as equal.
        if (!super.equals(o)) {
            return false;
        }
        final Object this$propertyConfiguration = this.propertyConfiguration;
        final Object other$propertyConfiguration = other.propertyConfiguration;
        if (this$propertyConfiguration == null ? other$propertyConfiguration != null
                : !this$propertyConfiguration.equals(other$propertyConfiguration)) {
            return false;
        }
        return true;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected boolean canEqual(Object other) {
        return other instanceof PropertyTreeItem;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $propertyConfiguration = this.propertyConfiguration;
        // Mixes the label hash with the property hash. For example, a label hash of 10 and a null
        // property give 10 * 59 + 43 = 633.
        result = result * PRIME + ($propertyConfiguration == null ? 43 : $propertyConfiguration.hashCode());
        return result;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PropertyConfiguration getPropertyConfiguration() {
        return propertyConfiguration;
    }
}
