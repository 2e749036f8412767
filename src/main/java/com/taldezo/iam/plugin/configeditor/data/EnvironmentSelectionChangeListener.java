/*
 * Callback that EnvironmentSelection invokes after initialisation or after an actual change of
 * selection.
 */
package com.taldezo.iam.plugin.configeditor.data;

public interface EnvironmentSelectionChangeListener {

    void environmentSelectionChanged(EnvironmentSelection environmentSelection);

}
