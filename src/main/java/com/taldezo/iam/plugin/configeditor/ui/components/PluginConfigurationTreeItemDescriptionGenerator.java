/*
 * Supplies tree tooltips by asking each PluginConfigurationTreeItem item id for its tooltip. Any
 * other kind of item id yields null, and propertyId and source are not used.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.vaadin.ui.Component;
import com.vaadin.v7.ui.AbstractSelect;

/**
 * A tree description generator for {@link PluginConfigurationTreeItem}s.
 */
public class PluginConfigurationTreeItemDescriptionGenerator implements AbstractSelect.ItemDescriptionGenerator {

  @Override
  public String generateDescription(Component source, Object itemId, Object propertyId) {
    if (itemId instanceof PluginConfigurationTreeItem) {
      return ((PluginConfigurationTreeItem) itemId).getTooltip();
    }
    return null;
  }
}
