/*
 * Enables the external secret manager icon on each environment selection change. It does so only
 * when the selected environment equals the instance's own environment. It also requires that the
 * instance is not a common environment editing a configuration with more than one initial
 * environment.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelection;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelectionChangeListener;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor
public class ExternalSecretButtonUpdater implements EnvironmentSelectionChangeListener {

    private final IconWithLabel secureExternalStorageManagerIcon;
    private final ConfigurationEnvironment instanceEnvironment;

    @Override
    public void environmentSelectionChanged(EnvironmentSelection selection) {
        boolean enabled = enableExternalSecretManager(selection);
        if (enabled) {
            secureExternalStorageManagerIcon.enable();
        } else {
            secureExternalStorageManagerIcon.disable();
        }
    }

    private boolean enableExternalSecretManager(EnvironmentSelection selection) {
        // Example: a common instance with two initial environments gives disabled whatever is
        // selected; a common instance with one initial environment gives enabled when the
        // selection equals the instance environment.
        return !isInstanceCommonEnvironmentAndMultiEnvironmentConfig(selection)
                &&
                selection.getSelectedEnvironment().equals(instanceEnvironment);
    }

    private boolean isInstanceCommonEnvironmentAndMultiEnvironmentConfig(EnvironmentSelection selection) {
        // if the instance is an env or a monoenv config, enable button
        return instanceEnvironment.isCommonEnvironment()
                &&
                selection.getInitialEnvironments().size() > 1;
    }
}
