/*
 * Callback that receives the item a user selected in a panel.
 */
package com.taldezo.iam.plugin.configeditor.ui.panel;

@FunctionalInterface
public interface SelectionListener<I> {

    void itemSelected(I selectedItem);

}
