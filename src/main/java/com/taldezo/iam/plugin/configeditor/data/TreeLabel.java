package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.plugin.configeditor.data.tree.TreeItem;

import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Label which can be added to the configuration tree. Such label is not backed
 * by a configuration item (unlike, for example, a {@link PropertyTreeItem}.
 */
public class TreeLabel {

    private final String text;

    private final TreeItem<?> parentIdentifier;

    /**
     * Public constructor.
     *
     * @param text TreeItem text
     * @param parentIdentifier TreeItem parent
     */
    public TreeLabel(String text, TreeItem<?> parentIdentifier) {
        this.text = text;
        this.parentIdentifier = parentIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TreeLabel)) {
            return false;
        }

        TreeLabel lti = (TreeLabel) obj;
        // Two labels match when their texts match and their parents report equal identifiers, so
        // parent objects that differ but share an identifier still compare equal.
        return (Objects.equals(text, lti.text) && Objects.equals(parentIdentifier.getTreeItemIdentifier(),
                lti.parentIdentifier.getTreeItemIdentifier()));
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(text).append(parentIdentifier).toHashCode();
    }

    @Override
    public String toString() {
        // The text alone is what the tree shows for this label.
        return text;
    }
}
