/*
 * Describes one entry of the environment chooser: its caption, sort position and style.
 */
package com.taldezo.iam.plugin.configeditor.data;

public interface EnvironmentSelectionBean {

    String getCaption();

    EnvironmentSelectionSortOrder getSortOrder();

    String getStyle();
}
