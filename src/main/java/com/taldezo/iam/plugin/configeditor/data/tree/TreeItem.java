/*
 * Common contract for tree nodes: each exposes the object that identifies it, typed by T.
 */
package com.taldezo.iam.plugin.configeditor.data.tree;

public interface TreeItem<T> {
    T getTreeItemIdentifier();
}
