/*
 * Orders tree items so that module config roots come first, ranked by their position in
 * IamModuleConfigRoot, and all other items follow, sorted by their string label.
 */
package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.ItemSorter;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class TreeItemSorter implements ItemSorter {

    /**
     * Left empty, so any sort properties a container passes have no effect and ordering depends
     * only on compare.
     */
    @Override
    public void setSortProperties(Container.Sortable aContainer, Object[] propertyId, boolean[] ascending) {
        // Not used, Comparator::compare is used instead
    }

    @Override
    public int compare(Object itemId1, Object itemId2) {
        // Roots go before non-roots: a root first gives -1 and a root second gives 1, so mixed
        // pairs never reach the label comparison.
        if (isModuleConfigRoot(itemId1)) {
            if (isModuleConfigRoot(itemId2)) {
                //sort special modules roots depending on their order in the Enum
                IamModuleConfigRoot root1 =
                        IamModuleConfigRoot.getByDisplayName(((PluginConfigurationTreeItem) itemId1).getPluginConfiguration().getPluginDisplayName());
                IamModuleConfigRoot root2 =
                        IamModuleConfigRoot.getByDisplayName(((PluginConfigurationTreeItem) itemId2).getPluginConfiguration().getPluginDisplayName());

                // The difference of enum ordinals, e.g. a root declared third against one declared
                // first gives 2 - 0 = 2, so the third one sorts after.
                return root1.ordinal() - root2.ordinal();
            } else {
                return -1;
            }
        } else if (isModuleConfigRoot(itemId2)) {
            return 1;
        }

        // otherwise, do the sort by label
        String label1 = getLabelFor(itemId1);
        String label2 = getLabelFor(itemId2);

        // CompareToBuilder compares the two toString labels in natural String order, which is
        // case-sensitive, so "a" sorts after "B".
        return new CompareToBuilder()
                .append(label1, label2)
                .toComparison();
    }

    private boolean isModuleConfigRoot(Object itemId1) {
        return itemId1 instanceof PluginConfigurationTreeItem
                && IamModuleConfigRoot.isModuleTreeRoot(((PluginConfigurationTreeItem) itemId1).getPluginConfiguration());
    }

    private String getLabelFor(Object item) {
        return item.toString(); // should be ok as tree item property is the cfg display name
    }

}
