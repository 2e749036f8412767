/*
 * Contract for a tab's panel: refresh its content, expose its component.
 */
package com.taldezo.iam.plugin.configeditor.ui.panel;

import com.vaadin.ui.Component;

public interface PanelContainer {

    void update();

    Component getContent();

}
