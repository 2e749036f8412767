/*
 * Tree item for a plain text node. It wraps a TreeLabel built from the text and the parent item,
 * and uses that label as its identifier, display text, equality and hash. The configuration
 * context is only stored and handed back by its getter.
 */
package com.taldezo.iam.plugin.configeditor.data.tree;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.configeditor.data.TreeLabel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Label which can be added to the configuration tree. Such label is not backed by a configuration item (unlike, for example,
 * a {@link PluginConfigurationTreeItem}.
 */
public class LabelTreeItem implements TreeItem<TreeLabel> {

    private final TreeLabel treeLabel;
    private final ConfigurationContext configurationContext;

    public LabelTreeItem(String text, TreeItem<?> parentIdentifier, ConfigurationContext context) {
        this.treeLabel = new TreeLabel(text, parentIdentifier);
        this.configurationContext = context;
    }

    @Override
    public String toString() {
        return treeLabel.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LabelTreeItem)) {
            return false;
        }
        // Two items are equal when their labels have equal text and their parents return equal
        // identifiers, so the same text under different parents stays distinct.
        return treeLabel.equals(((LabelTreeItem)obj).treeLabel);
    }

    @Override
    public int hashCode() {
        return treeLabel.hashCode();
    }

    @Override
    public TreeLabel getTreeItemIdentifier() {
        return this.treeLabel;
    }

    @SuppressFBWarnings(justification = "generated code")
    public TreeLabel getTreeLabel() {
        return treeLabel;
    }

    @SuppressFBWarnings(justification = "generated code")
    public ConfigurationContext getConfigurationContext() {
        return configurationContext;
    }
}
