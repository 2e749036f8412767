/*
 * Tree item whose identifier and displayed text are both the same fixed notice string.
 */
package com.taldezo.iam.plugin.configeditor.data.tree;

public class EmptyConfigurationTreeItem implements TreeItem<String>{

    private static final String EMPTY = "<No Configuration Loaded>";

    @Override
    public String getTreeItemIdentifier() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return EMPTY;
    }
}
